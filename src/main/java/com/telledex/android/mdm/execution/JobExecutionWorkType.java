/*
 * Job execution triggers, each paired with a fixed number from 1 to 3 that getValue returns.
 */
package com.telledex.android.mdm.execution;

public enum JobExecutionWorkType
{
  PollRequest (1),
  PushRequest (2),
  ResendQueue (3);
  
  private int _Value = 0;
 
  JobExecutionWorkType(final int Value) {
    this._Value = Value;
  }
  
  public int getValue(){
     return this._Value;
  }
}
