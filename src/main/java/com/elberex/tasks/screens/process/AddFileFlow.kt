/*
 * Before opening the file chooser for an item, optionally attaches a geolocation and a timestamp
 * to it: items without IsCompileGeolocationComponent go straight to the chooser, while the rest
 * need location permission, a location fix and a time value from the presenter. Failures become
 * dialogs, several of which carry an AddFileRetry bound to the same presenter and item. Every
 * analytics event is tagged with title.
 */
package com.elberex.tasks.screens.process

import com.elberex.core.data.ComponentData
import com.elberex.core.data.GeolocationComponent
import com.elberex.core.data.IsCompileGeolocationComponent
import com.elberex.core.data.TimestampComponent
import com.elberex.core.services.geolocation.LocationService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddFileFlow(private val item: ComponentData,
                  private val presenter: TaskProcessPresenter,
                  private val title: String) {

    suspend fun run() {

        if (!item.contains(IsCompileGeolocationComponent)) {

            presenter.view.showFileChooser(item)

        } else {

            presenter.tasksAnalyticService.sendAskGpsWindowEvent(title)

            // Returns before the try block, so on this path the checking layout is neither shown
            // nor hidden.
            if (!presenter.isLocationGranted()) {

                presenter.view.showNoAccessGeopositionDialog(false, false, true, false)
                return

            }

            try {

                presenter.view.showCheckingYourLocationLayout()

                val location = presenter.getLocation()

                presenter.tasksAnalyticService.sendAskGpsSwitchonEvent(title)

                // Both components are appended only after the location and the time have been
                // obtained, so any failure leaves item unchanged.
                val time = withContext(Dispatchers.IO) { presenter.timeOnAddFile() }
                item += GeolocationComponent(Pair(location.latitude, location.longitude))
                item += TimestampComponent(time)

                presenter.view.showFileChooser(item)

            } catch (ex: Throwable) {

                // Fake-location and not-found errors offer a retry, permission and GPS errors
                // share the no-access dialog with its first flag true only for disabled GPS,
                // cancellation shows nothing, and any other error is treated as a lost server
                // connection.
                when (ex) {

                    is LocationService.LocationFakeThrowable -> {

                        presenter.tasksAnalyticService.sendGeolocationFakeEvent(title)

                        presenter.view.showWeCantFindYourGeopositionDialog(false, AddFileRetry(presenter, item))

                    }

                    is LocationService.PermissionDeniedException, is LocationService.GpsDisabledException -> {

                        if (ex is LocationService.PermissionDeniedException)
                            presenter.tasksAnalyticService.sendAskGpsCancelEvent(title)

                        presenter.view.showNoAccessGeopositionDialog(ex is LocationService.GpsDisabledException, false, true, false)

                    }

                    is CancellationException -> { }

                    is TaskProcessPresenter.GeoPositionNotFoundThrowable -> {

                        presenter.view.showWeCantFindYourGeopositionDialog(false, AddFileRetry(presenter, item))

                    }

                    else -> {

                        presenter.view.showNoServerConnectionDialog(false, AddFileRetry(presenter, item))

                    }

                }

            } finally {

                // Runs after success and after every handled or swallowed error, so the checking
                // layout is never left on screen.
                presenter.view.hideCheckingYourLocationLayout()

            }

        }

    }

}
