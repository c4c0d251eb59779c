package unnamed

/**
 * 当APP的Rollout State更新时，将新的Rollout记录写入用户元数据
 */
class RolloutsStateUpdater(val userMetadata: UserMetadata) : RolloutsStateObserver{
    override fun onRolloutsStateChanged(rolloutsState: RolloutsState) {
        val newRolloutAssignments: MutableList<RolloutAssignmentRecord> =
            ArrayList(rolloutsState.rolloutAssignments.size)
        for (assignment in rolloutsState.rolloutAssignments) {
            newRolloutAssignments.add(
                RolloutAssignmentRecord.create(
                    assignment.getRolloutId(),
                    assignment.getParameterKey(),
                    assignment.getParameterValue(),
                    assignment.getVariantId(),
                    assignment.getTemplateVersion()
                )
            )
        }
        //写入用户元数据
        userMetadata.updateRolloutsState(newRolloutAssignments)
        Logger.getLogger().debug("Updated Crashlytics Rollout State")
    }
}
