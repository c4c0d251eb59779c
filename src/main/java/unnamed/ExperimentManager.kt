package unnamed

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExperimentManager {

    private val experiments = listOf(
        FirstExperiment.instance,
        SecondExperiment.getInstance(),
        RetentionSubscription.getInstance()
    )

    fun startExperiment(activity: Activity) {
        var matchedCount = 0

        for (experiment in experiments) {
            val value = experiment.read(activity)
            // An empty loaded value means this experiment has no assignment yet and needs the
            // remote value.
            if (value.isEmpty()) {
                matchedCount++
            } else {
                experiment.applyValue(value)
            }
        }

        if (matchedCount > 0) {
            // The remote fetch runs only when at least one experiment is unassigned.
            CoroutineScope(Dispatchers.Default).launch {
                val remoteConfig = FirebaseConfig.getInstance()
                val configSettings = ConfigSettings.Builder()
                    .setFetchIntervalSeconds(3600)
                    .build()

                remoteConfig.setConfigSettings(configSettings)

                // Every experiment gets a default, so getString has a value even when the key is
                // absent remotely.
                val remoteConfigDefaults = HashMap<String, Any>()
                experiments.forEach { experiment ->
                    remoteConfigDefaults[experiment.prefKey()] = experiment.getMode()
                }

                remoteConfig.setDefaults(remoteConfigDefaults)

                remoteConfig.fetchConfig().addCompleteListener(activity) {
                    onExperimentsFetched(activity, remoteConfig, it)
                }
            }
        }

    }

    private fun onExperimentsFetched(activity: Activity, firebaseRemoteConfig: FirebaseConfig, task: ReviewTask) {
        // On a failed fetch no experiment changes and all stay unassigned.
        if (task.isSuccessful()) {
            experiments.forEach { experiment ->
                if (experiment.hasValue(activity).not()) {
                    val firevase = firebaseRemoteConfig.getString(experiment.prefKey())
                    experiment.applyValue(firevase)
                    experiment.save(activity)
                }
            }
        }

    }
}
