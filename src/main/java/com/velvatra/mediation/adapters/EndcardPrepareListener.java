/*
 * Finishes a rewarded load once endcard preparation settles; both outcomes complete the load with
 * the same session and generation, so an endcard failure does not fail the load.
 */
package com.velvatra.mediation.adapters;

class EndcardPrepareListener implements VelvatraRewardedActivity.EndcardListener {
    final EndcardPrepareTask prepareTask;

    EndcardPrepareListener(EndcardPrepareTask prepareTask) {
        this.prepareTask = prepareTask;
    }

    @Override
    public void onReady() {
        RewardedLoadTask loadTask = prepareTask.loadTask;
        VelvatraCustomAdapter.completeRewardedLoadFor(loadTask.adapter, loadTask.generation, prepareTask.session, loadTask.listener);
    }

    @Override
    public void onFailed(String reason) {
        // On failure the session fires error "603" and disables its companion before completing
        // exactly as onReady does.
        prepareTask.session.fireError("603", 0L);
        prepareTask.session.disableCompanion();
        RewardedLoadTask loadTask = prepareTask.loadTask;
        VelvatraCustomAdapter.completeRewardedLoadFor(loadTask.adapter, loadTask.generation, prepareTask.session, loadTask.listener);
    }
}
