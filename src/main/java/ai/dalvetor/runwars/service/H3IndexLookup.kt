package ai.dalvetor.runwars.service

import ai.dalvetor.runwars.domain.capture.H3Index

import android.content.ComponentCallbacks

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Nothing is fetched at construction; each invoke asks the component's Koin scope for H3Index with
 * the given qualifier and parameters.
 */
class H3IndexLookup(
    private val component: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<H3Index> {
    override fun invoke(): H3Index = component.getKoinScope().get<H3Index>(clazz = H3Index::class, qualifier = qualifier, parameters = parameters)
}
