/*
 * Keeps up to maxSize idle instances of one class for reuse. getObject hands out the most recently
 * returned instance, or creates a new one through the no-argument constructor when the pool is
 * empty. returnObject stores the instance back unless the pool already holds maxSize, in which
 * case it is dropped. A counter of handed-out objects appears only in log output.
 */
package com.ibm.ice.impl;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectPool<T>
{

  Logger _logger = Logger.getLogger( ObjectPool.class.getName() );

  private Vector<T> _objects = null;

  private Class<T> _theClass = null;

  private int _maxSize;

  private int _numberOfRunningObjects = 0;

  public ObjectPool(int maxSize, Class<T> theClass)
  {
    if( _logger.isLoggable( Level.INFO ) )
    {
      _logger.info( "Create objects pool for " + theClass + " Size = " + maxSize );
    }

    _objects = new Vector<T>( maxSize );

    _maxSize = maxSize;
    _theClass = theClass;

  }

  

  /**
   * Takes from the end of the Vector, so reuse is last-in first-out. Reflection failures print a
   * stack trace and then raise a RuntimeException.
   */
  public synchronized T getObject()
  {
    T object = null;
    StringBuffer buff = new StringBuffer();

    
    if( _objects.isEmpty() )
    {

      try
      {
        if( _logger.isLoggable( Level.FINE ) )
        {
          buff.append( "Creating new object for " );
          buff.append( _theClass );
        }
        object = _theClass.newInstance();
      }
      catch( IllegalAccessException e )
      {
        e.printStackTrace();
      }
      catch( InstantiationException e )
      {
        e.printStackTrace();
      }
      if( object == null )
      {
        throw new RuntimeException( "Cannot create Object in pool" );
      }
    }

    else
    {
      if( _logger.isLoggable( Level.FINE ) )
      {
        buff.append( "Getting from pool " );
        buff.append( _theClass );
        buff.append( " Pool Size = " );
        buff.append( _objects.size() );
      }
      object = _objects.remove( _objects.size() - 1 );
    }
 
    if( _logger.isLoggable( Level.FINE ) )
    {
      buff.append( " Number of running Objects is = " );
      buff.append( _numberOfRunningObjects );
      buff.append( " Pool size is = " );
      buff.append( _maxSize );
      _logger.fine( buff.toString() );
    }
    _numberOfRunningObjects++;

    return object;
  }

  /**
   * The running counter drops even when the object is discarded. Nothing prevents returning the
   * same object twice, which stores it twice.
   */
  public synchronized void returnObject(T object)
  {
    StringBuffer buff = new StringBuffer();
    _numberOfRunningObjects--;
   
    if( _logger.isLoggable( Level.FINE ) )
    {
      buff.append( "Return object to pool " );
      buff.append( _theClass );
      buff.append( "Number of running Objects is = " );
      buff.append( _numberOfRunningObjects );
      buff.append( " Max Pool size is = " );
      buff.append( _maxSize );
      _logger.fine( buff.toString() );
    }
  
    if( _objects.size() == _maxSize )
    {
      return;
    }
    
    _objects.add( object );
  }

  /**
   * Counts idle pooled objects, not objects currently in use.
   */
  public int getPoolSize() { 
    return _objects.size();
  }

}
