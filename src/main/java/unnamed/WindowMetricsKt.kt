package unnamed

import androidx.annotation.RestrictTo
import androidx.window.core.ExperimentalWindowApi
import androidx.window.layout.WindowMetricsCalculator
import androidx.window.layout.WindowMetricsCalculatorDecorator

/** Returns the [WindowMetricsCalculator] that calculates the bounds of the window. */
val metricsCalculator: WindowMetricsCalculator get() = WindowMetricsCalculator.getOrCreate()

/** Overrides [WindowMetricsCalculator.Companion]'s decorator for testing. */
@RestrictTo(RestrictTo.Scope.TESTS)
@ExperimentalWindowApi
fun overrideDecorator(decorator: WindowMetricsCalculatorDecorator) =
    WindowMetricsCalculator.Companion.overrideDecorator(decorator)

/** Resets [WindowMetricsCalculator.Companion]'s decorator for cleaning up tests. */
@RestrictTo(RestrictTo.Scope.TESTS)
@ExperimentalWindowApi
internal fun resetCalculator() = WindowMetricsCalculator.Companion.reset()
