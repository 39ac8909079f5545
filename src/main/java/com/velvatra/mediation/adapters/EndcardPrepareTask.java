/*
 * Runs on the main thread after a successful parse: it destroys the session if a newer rewarded
 * load has begun, otherwise asks VelvatraRewardedActivity to prepare the endcard and sends the
 * result to an EndcardPrepareListener.
 */
package com.velvatra.mediation.adapters;

class EndcardPrepareTask implements Runnable {
    final RewardedLoadTask loadTask;
    final VelvatraRewardedAdSession session;

    EndcardPrepareTask(RewardedLoadTask loadTask, VelvatraRewardedAdSession session) {
        this.loadTask = loadTask;
        this.session = session;
    }

    @Override
    public void run() {
        // A newer load has started since this one; drop the stale session.
        if (loadTask.generation != VelvatraCustomAdapter.rewardedLoadGenerationFor(loadTask.adapter).get()) {
            session.destroy();
            return;
        }
        VelvatraRewardedActivity.prepareEndcard(loadTask.activity, session, new EndcardPrepareListener(this));
    }
}
