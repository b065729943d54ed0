/*
 * Screen for the attestation list, pairing a new view with a presenter and interactor taken from
 * the app's Guice assembly.
 */
package com.elberex.attestation.screens.common.list

import com.elberex.core.app.BaseApp
import com.elberex.core.screens.BaseRouter
import com.elberex.screens.Screen

/**
 * Carries nothing; MainActivity pushes an empty instance.
 */
class AttestationListArguments

/** The attestation materials, grouped. */
class AttestationListScreen : Screen<
        BaseRouter,
        AttestationListPresenter,
        AttestationListView,
        AttestationListInteractor,
        AttestationListArguments>(
    presenter = BaseApp.getApplication().assembly.getInstance(AttestationListPresenter::class.java),
    view = AttestationListView(),
    interactor = BaseApp.getApplication().assembly.getInstance(AttestationListInteractor::class.java)
)
