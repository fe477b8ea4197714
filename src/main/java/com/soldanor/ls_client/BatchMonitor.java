package com.soldanor.ls_client;

/**
 * Counts how many more requests the current batch may take. A count <= 0 makes the batch unlimited
 * until clear(), and while unlimited isFilled() is never true. useOne() never goes below zero.
 */
class BatchMonitor {

  // The maximum number of request lines that may be temporarily "saved" by the transport object for the Server
  private int pendingCalls = 0;
  
  // A flag telling that the number of pending calls is unlimited
  private boolean unlimitedBatch = false;

  synchronized void expand(int count) {
    if (count <= 0) {
      this.unlimitedBatch = true;

    } else if (!this.unlimitedBatch) {
      this.pendingCalls += count;
    }
  }

  synchronized void useOne() {
    if (!this.unlimitedBatch && this.pendingCalls > 0) {
      this.pendingCalls--;
    }
  }

  synchronized boolean isFilled() {
    return !this.unlimitedBatch && this.pendingCalls == 0;
  }

  synchronized void clear() {
    this.unlimitedBatch = false;
    this.pendingCalls = 0;
  }
}
