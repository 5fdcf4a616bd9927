package ai.dalvetor.runwars.service

import ai.dalvetor.runwars.data.repo.ActivityRepository

import android.content.ComponentCallbacks

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves ActivityRepository only when invoked, repeating the lookup in the component's Koin
 * scope with the stored qualifier and parameters each time.
 */
class ActivityRepositoryLookup(
    private val component: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ActivityRepository> {
    override fun invoke(): ActivityRepository = component.getKoinScope().get<ActivityRepository>(clazz = ActivityRepository::class, qualifier = qualifier, parameters = parameters)
}
