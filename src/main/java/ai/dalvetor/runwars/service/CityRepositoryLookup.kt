package ai.dalvetor.runwars.service

import ai.dalvetor.runwars.data.repo.CityRepository

import android.content.ComponentCallbacks

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazy lookup: every invoke requests CityRepository from the component's Koin scope again, passing
 * the stored qualifier and parameters.
 */
class CityRepositoryLookup(
    private val component: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<CityRepository> {
    override fun invoke(): CityRepository = component.getKoinScope().get<CityRepository>(clazz = CityRepository::class, qualifier = qualifier, parameters = parameters)
}
