/*
 * Abstract Eclipse job for update tasks, grouped into one job family by any UpdateJobMgr instance.
 */
package com.ibm.collaboration.realtime.update.scheduler;

import org.eclipse.core.runtime.jobs.Job;

public abstract class BaseUpdateJob extends Job
implements UpdateJob
{
  public BaseUpdateJob(String name)
  {
    super(name);
  }

  public boolean belongsTo(Object family)
  {
    // Matches by type rather than identity, so job manager family calls passing any UpdateJobMgr
    // include these jobs.
    if (family instanceof UpdateJobMgr)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
