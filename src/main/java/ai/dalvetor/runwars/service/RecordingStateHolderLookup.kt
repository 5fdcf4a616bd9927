package ai.dalvetor.runwars.service

import android.content.ComponentCallbacks

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Defers getting RecordingStateHolder until invoke; every call looks it up again in the
 * component's Koin scope using this qualifier and parameters.
 */
class RecordingStateHolderLookup(
    private val component: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<RecordingStateHolder> {
    override fun invoke(): RecordingStateHolder = component.getKoinScope().get<RecordingStateHolder>(clazz = RecordingStateHolder::class, qualifier = qualifier, parameters = parameters)
}
