package com.ibm.ice.impl;

import com.ibm.ice.pairs.CheckListState;
import com.ibm.ice.pairs.ConnectivityCheckEngineFull;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

/**
 * Scheduler for ICE works.
 * 
 * This scheduler queues work of 2 types: allocation and checks. On each tick it executes one work item, taking
 * allocation work first and check list work only when no allocation work is queued.
 * 
 * The time between 2 consecutive works is the TA timer, which is currently constant.
 */
public class IceWorkScheduler extends TimerTask
{
  private List<IceWorkTask> _allocationQueue = Collections.synchronizedList( new LinkedList<IceWorkTask>() );
  private List<ConnectivityCheckEngineFull> _checkListQueue = Collections.synchronizedList( new LinkedList<ConnectivityCheckEngineFull>() );
  /**
   * TA interval in milliseconds. The constructor uses it as the timer period.
   */
  private long _taTimer = 20;

  /**
   * Constructor. Add the scheduler to the global Timer
   */
  public IceWorkScheduler()
  {
    // Must run before addTask, which starts ticking with no initial delay every _taTimer ms.
    calculateTATimer();
    TimerMgr.getInstance().addTask( this , 0L , _taTimer );
  }

  private void calculateTATimer()
  {
    // Fixed TA interval of 20 ms
    _taTimer = 20L;

  }

  /**
   * Stop the scheduler
   */
  public void stopWorkScheduler()
  {
    cancel();
  }

  /**
   * Add the specific control engine to the run queue
   */
  public void addCheckList(ConnectivityCheckEngineFull work)
  {
    _checkListQueue.add( work );
  }

  /**
   * add the work to allocation tasks queue
   */
  public void addAlocationWork(IceWorkTask work)
  {
    _allocationQueue.add( work );
  }

  /**
   * Runs one item per tick. A check list engine still Running is put back at the tail before it
   * executes, which gives round-robin order. Engines in any other state leave the queue.
   */
  @Override
  public void run()
  {
    if( _allocationQueue.size() > 0 )
    {
      IceWorkTask work = _allocationQueue.remove( 0 );
      work.executeWork();
   
    }
    else if( _checkListQueue.size() > 0 )
    {
      ConnectivityCheckEngineFull work = _checkListQueue.remove( 0 );
      if( work.getState() == CheckListState.Running && work.getState() != CheckListState.Closed )
      {
        addCheckList( work );
        work.executeWork();
      }
    }

  }

}
