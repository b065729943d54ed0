/*
 * Drives the screen where a user fills in a task's fields and sends the answers. reloadData loads
 * the task once into component and shows its fields, restores start time and start geolocation
 * from a draft, and then either offers to continue an existing draft or creates a new one. Clicks
 * arrive through onComponentClick and handleClick, and each edited field is written back to the
 * draft through invalidateDraftField, keyed by the draft id held in ChildIdComponent. onSendClick
 * validates the fields, can capture the send geolocation, uploads pending files, builds the
 * answers map and passes it to sendAnswers, which deletes the draft on success or marks the
 * rejected fields. Most work runs in scope on the Main dispatcher, and destroy cancels scope.
 */
package com.elberex.tasks.screens.process

import com.elberex.commonresources.data.api.Image
import com.elberex.core.getModuleConfiguration
import com.elberex.core.showMessage
import com.elberex.core.app.BaseApp
import com.elberex.core.data.AdapterPositionComponent
import com.elberex.core.data.ChildIdComponent
import com.elberex.core.data.CommentComponent
import com.elberex.core.data.ComponentData
import com.elberex.core.data.DescriptionComponent
import com.elberex.core.data.GeolocationComponent
import com.elberex.core.data.IdComponent
import com.elberex.core.data.ImageComponent
import com.elberex.core.data.IsAnswersLimitReachedComponent
import com.elberex.core.data.IsCameraOnlyComponent
import com.elberex.core.data.IsCheckedComponent
import com.elberex.core.data.IsErrorComponent
import com.elberex.core.data.IsFavoriteComponent
import com.elberex.core.data.IsFileComponent
import com.elberex.core.data.IsFileErrorComponent
import com.elberex.core.data.IsFileUploaded
import com.elberex.core.data.IsNecessarilyComponent
import com.elberex.core.data.IsNewComponent
import com.elberex.core.data.IsSelectedComponent
import com.elberex.core.data.ListComponent
import com.elberex.core.data.TaskSendingGeolocationComponent
import com.elberex.core.data.TimestampComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.TypeStringComponent
import com.elberex.core.data.UserInputComponent
import com.elberex.core.data.components.OnComponentClickListener
import com.elberex.core.data.user.UserStorage
import com.elberex.core.events.AppEventBus
import com.elberex.core.events.CoreEvents
import com.elberex.core.experemental.screens.notification.CommonMessage
import com.elberex.core.screens.BaseRouter
import com.elberex.core.screens.details.BaseDetailsPresenter
import com.elberex.core.screens.tasks.LimitConstant
import com.elberex.core.services.geolocation.LocationService
import com.elberex.tasks.TasksRouter
import com.elberex.tasks.data.api.response.Answer
import com.elberex.tasks.data.api.response.Geolocation
import com.elberex.tasks.data.api.response.TimeAndLocationRequestPart
import com.elberex.tasks.data.api.response.TimeResponse
import com.elberex.tasks.data.model.AnswerDraftModel
import com.elberex.tasks.deeplinks.TasksFormatter
import com.elberex.tasks.deeplinks.TasksFormatterArguments
import com.elberex.tasks.deeplinks.WebUrlConsts
import com.elberex.tasks.providers.TasksStringProvider
import com.elberex.tasks.services.OfflineDraftSaveProvider
import com.elberex.tasks.services.TasksAnalyticService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject

/**
 * userStorage is used only for the user id that goes with each file upload.
 */
class TaskProcessPresenter @Inject constructor(
    private val userStorage: UserStorage
) : BaseDetailsPresenter<TasksRouter, TaskProcessView, TaskProcessInteractor, TasksProcessArguments>(), OnComponentClickListener {

    /**
     * These services come from the application assembly when the presenter is constructed, not
     * through the injected constructor; the internal ones can be reached by module-level helpers
     * that receive this presenter.
     */
    internal val tasksAnalyticService = BaseApp.getApplication().getAssembly().getInstance(TasksAnalyticService::class.java)
    internal val stringProvider = BaseApp.getApplication().getAssembly().getInstance(TasksStringProvider::class.java)
    private val appEventBus = BaseApp.getApplication().getAssembly().getInstance(AppEventBus::class.java)
    private val geoLocationService = BaseApp.getApplication().getAssembly().getInstance(LocationService::class.java)
    internal val offlineDraftSaveProvider = BaseApp.getApplication().getAssembly().getInstance(OfflineDraftSaveProvider::class.java)

    /**
     * The loaded task tree. It stays null until reloadData succeeds. It also carries the fields
     * (ListComponent), the favourite flag and the current draft id (ChildIdComponent).
     */
    private var component: ComponentData? = null
    /**
     * Cached task title, used for analytics and as the draft title; an empty string is sent when
     * it is null.
     */
    private var title: String? = null
    /**
     * Start time of the attempt, taken from the server or from a draft whose startTime is above 0.
     * Null means it has not been fixed yet, and requestStartTime only tries to fix it while it is
     * null.
     */
    private var startTime: Long? = null
    private var lastSelectedItem: ComponentData? = null
    /**
     * Makes the continue-or-new-draft step in reloadData run at most once per presenter instance,
     * even if reloadData runs again.
     */
    private var isDraftContinueDialogShowed = false

    /**
     * The coroutine launched by onSendClick; onCancelClick cancels it.
     */
    private var uploadJob: Job? = null

    /**
     * Id of the field whose dropdown screen is open. showed uses it to save that field to the
     * draft once the user returns, and then clears it.
     */
    private var fieldIdForDraftSave: Int? = null

    /**
     * Set only by saveDraftAndExit; after that, onBackPressed calls its callback at once without
     * checking the draft.
     */
    private var draftSaved: Boolean = false

    // стартовые координаты для черновика
    private var startGeolocation: Pair<Double, Double>? = null

    // Координаты на момент отправки задания
    private var sendGeolocation: Pair<Double, Double>? = null

    /**
     * The SupervisorJob keeps one failed launch from cancelling the others; destroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Draft field writes from invalidateDraftField run here; destroy cancels only scope, so these
     * launches are not cancelled by it.
     */
    private val draftScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * True once the task tree has been loaded into component.
     */
    override fun loadData(): Boolean = component != null

    override fun receiveData() {
        onReceiveSuccess()
    }

    /**
     * refreshAll redraws every field before invalidateDraftFields saves any dropdown choice that
     * was made on the other screen.
     */
    override fun showed() {
        super.showed()
        tasksAnalyticService.sendTaskDetailsOpenEvent()
        view.refreshAll()
        invalidateDraftFields()
    }

    /**
     * Finds the field by IdComponent among the task's top-level fields. fieldIdForDraftSave is
     * cleared even when no field matches, so a stale id is never reused.
     */
    private fun invalidateDraftFields() {
        // после возврата с экрана дропдауна обновляем выбранное поле в черновике
        fieldIdForDraftSave?.let { fieldId ->
            (component?.data?.get(ListComponent::class.java) as? ListComponent)?.items?.firstOrNull {
                (it.data[IdComponent::class.java] as? IdComponent)?.id == fieldId
            }?.let { item ->
                invalidateDraftField(item)
            }
            fieldIdForDraftSave = null
        }
    }

    /**
     * Resets the shared draft-saved flag whenever the view is created; saveDraftAndExit sets it to
     * true again.
     */
    override fun viewCreated() {
        super.viewCreated()
        view.hideContent()
        offlineDraftSaveProvider.setIsDraftSaved(false)
    }

    override fun hided() {
        super.hided()
        view.clearFocus()
    }

    /**
     * Without arguments nothing loads. Once the task is loaded, only the base reload runs, so the
     * task is fetched only while component is null.
     */
    override fun reloadData() {
        if (arguments == null) return
        if (component != null) {
            super.reloadData()
            return
        }

        scope.launch {
            try {
                view.fadeInProgress()
                // When offline, nothing is fetched. The draft dialog check below also tests
                // isOnline, so it is skipped too, but super.reloadData still runs.
                if (interactor.isOnline().not()) {
                    view.showNoNetworkToast()
                    view.onDataNotLoaded()
                } else {

                    // загружаем задание
                    val data = withContext(Dispatchers.IO) { fetchTask(this@TaskProcessPresenter) }

                    // отображаем его
                    (data.data[TitleComponent::class.java] as? TitleComponent)?.title?.let { view.setTitle(it) }

                    // показываем заглушку достижения лимита ответов
                    if (data.data[IsAnswersLimitReachedComponent::class.java] is IsAnswersLimitReachedComponent) {
                        // When the answers limit is reached, the stub is shown, but loading
                        // continues: the fields, component and draft are still set below. A
                        // missing type is passed to getRelativeDate as an empty string.
                        tasksAnalyticService.sendTasksExpiredLimitOpenEvent()
                        val type = (data.data[TypeStringComponent::class.java] as? TypeStringComponent)?.type
                        view.run {
                            hideToolbar()
                            hideRetryBtn()
                            showLimitReachedStub(stringProvider.getRelativeDate(type ?: ""))
                            showFrameTaskComplete()
                        }
                    }

                    (data.data[ListComponent::class.java] as? ListComponent)?.items?.let { view.setFields(it) }
                    // component is set only after the fields are shown; title is then read from
                    // it.
                    component = data
                    title = (component?.data?.get(TitleComponent::class.java) as? TitleComponent)?.title

                    // загружаем черновик
                    val draft = withContext(Dispatchers.IO) { loadDraft() }
                    // A draft from loadDraft sets the draft id on the task. A startTime of 0 or
                    // less means no time was fixed, so startTime keeps its value in that case.
                    if (draft != null) {
                        component?.plusAssign(ChildIdComponent(draft.draftId))
                        if (draft.startTime > 0) {
                            startTime = draft.startTime
                        }
                        startGeolocation = draft.startGeoposition
                    }
                }

                // в он-лайн режиме при первом открытии задания показываем диалог "Продолжить прохождение?/Начать заново"
                // либо создаём новый черновик
                if (isDraftContinueDialogShowed.not() && arguments.attemptId == null && interactor.isOnline()) {
                    // This runs only for a normal attempt (attemptId is null), and online. A draft
                    // found here overrides the start time and start geolocation that loadDraft set
                    // above.
                    val existingDraft = interactor.getDraft(arguments.id)
                    if (existingDraft != null) {
                        // передаем геоданные черновика т.к; если продолжыпем прохождение,
                        // нам нужно положить в компонент GeolocationComponent и отправить на бек уже
                        // старые данные, коосые записались при сохранении черновика
                        if (existingDraft.startTime > 0) {
                            startTime = existingDraft.startTime
                        }
                        startGeolocation = existingDraft.startGeoposition
                        // The dialog gets the draft's start geolocation back so that continueDraft
                        // can put it into GeolocationComponent.
                        view.showContinueDraftDialog(existingDraft.draftId, existingDraft.startGeoposition)
                    } else {
                        // createNewDraft launches its own coroutine and is not awaited; reloadData
                        // carries on at once.
                        createNewDraft(arguments.id)
                    }
                    // Set after either branch, so a new draft is created, or the dialog shown,
                    // only once.
                    isDraftContinueDialogShowed = true
                }

                super.reloadData()
            } catch (e: Throwable) {
                view.showMessage(CommonMessage.error(e))
                e.printStackTrace()
                view.onDataNotLoaded()
            } finally {
                view.showContent()
                view.fadeOutProgress()
            }
        }
    }

    // UI для установки/удаления избранных показываем только на успешную загрузку всех данных
    override fun onDataLoaded() {
        // The favourite icon is set from the loaded task. When the task carries IsNewComponent,
        // the flag is cleared on the server on IO and an IsNewChanged event with this module's id
        // is fired. A failure there is only printed.
        super.onDataLoaded()
        component?.let { data ->
            if (data.data[IsFavoriteComponent::class.java] is IsFavoriteComponent) view.setIsFavoriteActive()
            else view.setIsFavoriteInactive()

            // флаг isNew в задании - сбрасываем по открытию и уведомляем об изменении
            if (data.data[IsNewComponent::class.java] is IsNewComponent) {
                scope.launch(Dispatchers.IO) {
                    try {
                        interactor.clearIsNew(arguments.id)
                        appEventBus.fireEventOnUiThread(CoreEvents.IsNewChanged(this@TaskProcessPresenter.getModuleConfiguration().id))
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * A pair counts as a location only if it is non-null and neither coordinate is exactly 0.0;
     * for example (55.7, 0.0) gives false.
     */
    private fun Pair<Double, Double>?.hasLocation(): Boolean = this != null && this.first != 0.0 && this.second != 0.0

    /**
     * Фиксирует время и геолокацию начала выполнения задания, если задание требует геолокацию при старте,
     * и записывает их в черновик.
     */
    internal fun requestStartTime() {
        // The steps run in order: check whether start geolocation is needed, reuse a saved
        // location, ask permission, read the location, check online, fetch the server time, then
        // save the draft. Each failure shows a dialog and stops there.
        scope.launch {
            val taskSendingGeolocation = component?.data?.get(TaskSendingGeolocationComponent::class.java) as? TaskSendingGeolocationComponent
            val needGeolocation = taskSendingGeolocation?.isGeolocationWhenStarting() == true
            // время старта уже зафиксировано
            if (!needGeolocation || startTime != null) return@launch

            // геолокация старта уже есть в задании
            val geolocationComponent = component?.data?.get(GeolocationComponent::class.java) as? GeolocationComponent
            // GeolocationComponent is filled by continueDraft from the draft. If it holds a real
            // location, that location becomes the start geolocation, no new fix or server time is
            // taken, and startTime keeps its current value.
            val savedLocation = geolocationComponent?.location
            if (savedLocation.hasLocation()) {
                startGeolocation = savedLocation
                return@launch
            }

            title?.let { tasksAnalyticService.sendAskGpsWindowEvent(it) }
            // Suspends until the view reports the permission result through isLocationGranted.
            if (!isLocationGranted()) {
                view.showNoAccessGeopositionDialog(
                    isGPSDisabled = false,
                    isStartTask = true,
                    isTaskProcess = false,
                    isSendAnswer = false,
                )
                title?.let { tasksAnalyticService.sendAskGpsCancelEvent(it) }
                return@launch
            }
            title?.let { tasksAnalyticService.sendAskGpsSwitchonEvent(it) }

            // The finally hides the checking overlay on every path, including the early returns in
            // the catches.
            val location = try {
                view.showCheckingYourLocationLayout()
                getLocation()
            } catch (throwable: LocationService.LocationFakeThrowable) {
                title?.let { tasksAnalyticService.sendGeolocationFakeEvent(it) }
                // The retry dialogs here receive a RequestStartTimeCallback bound to this
                // presenter.
                view.showWeCantFindYourGeopositionDialog(true, RequestStartTimeCallback(this@TaskProcessPresenter))
                return@launch
            } catch (throwable: LocationService.GpsDisabledException) {
                view.showNoAccessGeopositionDialog(
                    isGPSDisabled = true,
                    isStartTask = true,
                    isTaskProcess = false,
                    isSendAnswer = false
                )
                return@launch
            } catch (throwable: CancellationException) {
                return@launch
            } catch (throwable: Throwable) {
                view.showWeCantFindYourGeopositionDialog(true, RequestStartTimeCallback(this@TaskProcessPresenter))
                return@launch
            } finally {
                view.hideCheckingYourLocationLayout()
            }

            // The location is read first and connectivity is checked only afterwards, so a fix is
            // taken even when the device turns out to be offline.
            if (!interactor.isOnline()) {
                view.showNoServerConnectionDialog(true, RequestStartTimeCallback(this@TaskProcessPresenter))
                return@launch
            }

            try {
                // If the response has no success part, startTime stays null and the draft below is
                // saved with a startTime of 0.
                getTimeInMillis()?.let { startTime = it.timestamp }
            } catch (e: Throwable) {
                e.printStackTrace()
                view.showNoServerConnectionDialog(true, RequestStartTimeCallback(this@TaskProcessPresenter))
                return@launch
            }

            // The start geolocation is kept only after the server time request has gone through
            // without an exception.
            startGeolocation = Pair(location.latitude, location.longitude)
            // записываем геолокацию и время старта в черновик
            val draft = interactor.saveDraft(arguments.id, taskTitle = title ?: "", latitude = location.latitude, longitude = location.longitude, startTime = startTime ?: 0L)
            if (draft != null) component?.plusAssign(ChildIdComponent(draft.draftId))
        }
    }

    // время с сервера
    private suspend fun getTimeInMillis(): TimeResponse? {
        val response = interactor.getTimeInMillis()
        return response.success
    }

    /**
     * The description and scroll-back actions are handled here. handleClick is still called
     * afterwards, but its when lists neither of these arguments, so it does nothing more for them.
     */
    override fun onComponentClick(item: ComponentData, argument: String?) {
        if (argument == ActionShowDescription) {
            onDescriptionClick()
            view.hideKeyboardIfVisible()
        } else if (argument == ActionScrollBack) {
            (item.data[AdapterPositionComponent::class.java] as? AdapterPositionComponent)?.position?.let { view.scrollToPosition(it) }
        }
        handleClick(item, argument)
    }

    /**
     * A null argument, or one that is not listed, is ignored.
     */
    fun handleClick(item: ComponentData, argument: String?) {
        argument?.let {
            when (it) {
                ActionChooserChange -> onChooserChange(item)
                ActionDone -> onInputField(item)
                ActionClick -> onPickDateClick(item)
                ActionReplaceFile, ActionAddFile -> {
                    onAddFile(item)
                    lastSelectedItem = item
                }

                ActionClickOnDisabledComment -> onClickDisabledComment()

                ActionDropdownClick -> onDropdownClick(item)
                ActionScan -> onBarCodeScanClick(item)
                ActionEnter -> onInputSelected(item)
            }
        }
    }

    /** Клик на неактивный комментарий */
    private fun onClickDisabledComment() {
        view.showErrorClickDisabled()
    }

    /**
     * Изменение выбора в поле: снимаем ошибку и обновляем поле в черновике
     * @see [invalidateDraftField]
     */
    private fun onChooserChange(item: ComponentData) {
        // Ошибки не показываем, удаляем
        if (item.contains(IsErrorComponent)) {
            item.minusAssign(IsErrorComponent)
            view.refreshItem(item)
        }
        // обновляем поле в черновике
        invalidateDraftField(item)
    }

    /** Добавить файл */
    internal fun onAddFile(item: ComponentData) {
        val title = (item.data[TitleComponent::class.java] as? TitleComponent)?.title ?: ""
        if (item.contains(IsCameraOnlyComponent)) {
            scope.launch {
                AddFileFlow(item, this@TaskProcessPresenter, title).run()
            }
        } else {
            view.showFileChooser(item)
        }
    }

    /**
     * Shows the not-enough-space dialog as a side effect whenever it returns false.
     */
    fun hasFreeSpace(): Boolean {
        val hasFreeSpace = interactor.hasFreeSpace()
        if (!hasFreeSpace) view.showNotEnoughFreeSpaceDialog()
        return hasFreeSpace
    }

    /**
     * Removes IsSelectedComponent from the field item itself, not from its options.
     */
    private fun onInputSelected(item: ComponentData) {
        lastSelectedItem = item
        item.minusAssign(IsSelectedComponent)
    }

    /** Кнопка отправки ответов */
    fun onSendClick() {
        // Clearing focus first commits any field that is still being edited before validation
        // reads it.
        view.clearFocus()

        // ячейки с ошибками скроллим в поле зрения пользователя
        ((component?.data?.get(ListComponent::class.java) as? ListComponent)?.let { validateEmptyFields(it.items) })
        ((component?.data?.get(ListComponent::class.java) as? ListComponent)?.items?.firstOrNull { it.data[IsErrorComponent::class.java] is IsErrorComponent })?.let { item ->
            (item.data[AdapterPositionComponent::class.java] as? AdapterPositionComponent)?.position?.let { position ->
                view.scrollToPosition(position)
            }
            // Any field that still carries IsErrorComponent blocks the send, whether the flag came
            // from validateEmptyFields or was left by an earlier rejected send. Only the first
            // such field is scrolled to.
            return
        }

        // проверяем доступность интернета, в зависимости от этого отправляем файлы или предлагаем сохранить черновик
        if (interactor.isOnline()) {
            uploadJob = scope.launch {
                val taskSendingGeolocation = component?.data?.get(TaskSendingGeolocationComponent::class.java) as? TaskSendingGeolocationComponent
                val needGeolocation = taskSendingGeolocation?.isGeolocationWhenSending() == true

                // Without send geolocation, the request holds only the start time and start
                // geolocation, either of which may be null, and the third part is null.
                val timeAndLocationRequestPart = if (!needGeolocation) {
                    TimeAndLocationRequestPart(
                        startTime,
                        Geolocation(startGeolocation?.first, startGeolocation?.second),
                        null
                    )
                } else {
                    val isGranted = isLocationGranted()
                    title?.let { tasksAnalyticService.sendAskGpsWindowEvent(it) }
                    if (!isGranted) {
                        view.showNoAccessGeopositionDialog(
                            isGPSDisabled = false,
                            isStartTask = false,
                            isTaskProcess = false,
                            isSendAnswer = true
                        )
                        title?.let { tasksAnalyticService.sendAskGpsCancelEvent(it) }
                        return@launch
                    }
                    title?.let { tasksAnalyticService.sendAskGpsSwitchonEvent(it) }

                    val location = try {
                        view.showCheckingYourLocationLayout()
                        getLocation()
                    } catch (throwable: LocationService.LocationFakeThrowable) {
                        title?.let { tasksAnalyticService.sendGeolocationFakeEvent(it) }
                        // The retry re-runs the whole onSendClick, validation included.
                        view.showWeCantFindYourGeopositionDialog(false) { onSendClick() }
                        return@launch
                    } catch (throwable: LocationService.GpsDisabledException) {
                        view.showNoAccessGeopositionDialog(
                            isGPSDisabled = true,
                            isStartTask = false,
                            isTaskProcess = false,
                            isSendAnswer = true
                        )
                        return@launch
                    } catch (throwable: CancellationException) {
                        return@launch
                    } catch (throwable: Throwable) {
                        view.showWeCantFindYourGeopositionDialog(false) { onSendClick() }
                        return@launch
                    } finally {
                        view.hideCheckingYourLocationLayout()
                    }

                    sendGeolocation = Pair(location.latitude, location.longitude)
                    TimeAndLocationRequestPart(
                        startTime,
                        Geolocation(startGeolocation?.first, startGeolocation?.second),
                        Geolocation(sendGeolocation?.first, sendGeolocation?.second)
                    )
                }

                // загружаем на сервер ещё не загруженные файлы
                val totalSize = getTotalSize(component)
                // Converts bytes to MB for the progress text; for example, 3145728 bytes gives
                // 3.0.
                val totalSizeMb = totalSize / 1024F / 1024F
                val progressCallback = uploadProgressListener(totalSize, this, this@TaskProcessPresenter, totalSizeMb)
                view.showProgressDialog()
                view.setDownloadProgress(0)
                view.setDownloadText(stringProvider.getDownloadText(0F, totalSizeMb))
                val userId = userStorage.user.id
                // Holds the last upload failure. The loop still tries the remaining files after a
                // failure. Files that succeed get IsFileUploaded with the token, so a later send
                // skips them both in getTotalSize and in this loop.
                var uploadError: Throwable? = null
                (component?.data?.get(ListComponent::class.java) as? ListComponent)?.items?.forEach { item ->
                    if (item.data[IsFileComponent::class.java] is IsFileComponent
                        && item.data[IsFileUploaded::class.java] !is IsFileUploaded
                    ) {
                        (item.data[UserInputComponent::class.java] as? UserInputComponent)?.input?.let { input ->
                            try {
                                // A response without a token is turned into an
                                // IllegalStateException carrying the error message, which may be
                                // null.
                                val response = interactor.fileUpload(userId, input, progressCallback)
                                response.success?.token?.let { token ->
                                    item.plusAssign(IsFileUploaded(token))
                                } ?: throw IllegalStateException(response.error?.message)
                            } catch (e: Throwable) {
                                uploadError = e
                            }
                        }
                    }
                }
                // The upload dialog is hidden before the error check. A cancellation from
                // onCancelClick stops the send without a warning; any other failure shows the
                // upload warning and also stops it.
                view.hideUploadDialog()
                uploadError?.let { error ->
                    if (error !is CancellationException) view.showWarnUploadError()
                    return@launch
                }

                // собираем ответы: обязательные поля всегда, остальные только заполненные
                val fields = (component?.data?.get(ListComponent::class.java) as? ListComponent)?.items?.mapNotNull { item ->
                    val id = (item.data[IdComponent::class.java] as? IdComponent)?.id ?: return@mapNotNull null
                    val location = (item.data[GeolocationComponent::class.java] as? GeolocationComponent)?.location
                    // For files the uploaded token is sent in place of the local path held in
                    // UserInputComponent.
                    val value = (item.data[IsFileUploaded::class.java] as? IsFileUploaded)?.token
                        ?: (item.data[UserInputComponent::class.java] as? UserInputComponent)?.input
                    val size = (item.data[IsFileComponent::class.java] as? IsFileComponent)?.size
                    // The option ids are those of options that are checked or selected.
                    val optionIds = (item.data[ListComponent::class.java] as? ListComponent)?.items?.mapNotNull { option ->
                        if (option.data[IsCheckedComponent::class.java] is IsCheckedComponent
                            || option.data[IsSelectedComponent::class.java] is IsSelectedComponent
                        ) {
                            (option.data[IdComponent::class.java] as? IdComponent)?.id
                        } else {
                            null
                        }
                    }
                    val comment = (item.data[CommentComponent::class.java] as? CommentComponent)?.comment
                    val timestamp = (item.data[TimestampComponent::class.java] as? TimestampComponent)?.timeMs
                    val answer = Answer(value, size, optionIds, comment, timestamp, Geolocation(location?.first, location?.second))
                    // Required fields are always sent. Other fields are sent only with a non-empty
                    // value or at least one option: an optional text field with an empty input is
                    // dropped, while an empty required field is sent with an empty value.
                    if (item.contains(IsNecessarilyComponent)
                        || !answer.value.isNullOrEmpty()
                        || !answer.optionIds.isNullOrEmpty()
                    ) {
                        id to answer
                    } else {
                        null
                    }
                }?.toMap() ?: emptyMap()

                // sendAnswers launches its own job in scope, so from here on onCancelClick no
                // longer stops the send.
                sendAnswers(fields, timeAndLocationRequestPart)
            }
        } else {
            view.showOfflineSaveDraftDialog()
        }
    }

    /**
     * Отправка ответов на задание
     */
    fun sendAnswers(fields: Map<Int, Answer>, timeAndLocationRequestPart: TimeAndLocationRequestPart?) {
        // The request runs on IO through sendAnswersRequest. Both a success and an error part in
        // the response are handled in turn.
        scope.launch {
            view.fadeInProgress()
            try {
                val response = withContext(Dispatchers.IO) { sendAnswersRequest(this@TaskProcessPresenter, fields, timeAndLocationRequestPart) }

                // задание отправлено - удаляем черновик и открываем экран завершения
                response.success?.task?.let { task ->
                    (component?.data?.get(ChildIdComponent::class.java) as? ChildIdComponent)?.id?.let { draftId ->
                        component?.minusAssign(ChildIdComponent::class.java)
                        interactor.deleteDraft(draftId)
                    }

                    router.startTaskCompleteScreen(arguments.id, task)

                    // аналитика
                    if (arguments.attemptId == null) {
                        tasksAnalyticService.sendAnswerSendEvent()
                    } else {
                        tasksAnalyticService.sendActionSendImprovementAnswer()
                    }
                }

                // ошибки
                response.error?.let { error ->
                    when (error.code) {
                        // Each listed error code maps to its own view message; any other code
                        // shows no message here, but its log is still handled below.
                        1007, 2012, 2013 -> view.showErrorUpload(error.message)
                        19009 -> view.showLimitReachedToast()
                        19001, 19019 -> view.showTaskNotAvailableToast()
                        19002 -> view.showFieldNotAvailableToast()
                        19020 -> view.showTaskStatusChangedToast()
                    }

                    // error.log holds field ids. Each matching field gets both error flags. File
                    // fields also lose their file through removeFilePath, which saves the draft as
                    // well. A missing adapter position falls back to 0.
                    error.log?.let { list ->
                        (component?.data?.get(ListComponent::class.java) as? ListComponent)?.items?.filter { data ->
                            list.any { (data.data[IdComponent::class.java] as? IdComponent)?.id == it }
                        }?.forEachIndexed { index, data ->
                            data.plusAssign(IsErrorComponent)

                            data.plusAssign(IsFileErrorComponent)
                            if (data.data[IsFileComponent::class.java] is IsFileComponent) removeFilePath(data)
                            val position = (data.data[AdapterPositionComponent::class.java] as? AdapterPositionComponent)?.position ?: 0
                            view.refreshItem(position)
                            // Index 0 is the first match in the task's field order, not in the
                            // order of the log.
                            if (index == 0) {
                                // скроллим в поле зрения пользователя только первую ошибку
                                view.scrollToPosition(position)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                view.showMessage(CommonMessage.error(e))
            }
            // Runs after success and after a caught failure alike.
            view.fadeOutProgress()
        }
    }

    /**
     * Only required fields are checked. A required list field with no checked or selected option
     * gets an error; any other required field gets one when its UserInputComponent input is null
     * or empty. Errors are never removed here, so fields flagged earlier stay flagged and are
     * refreshed too.
     */
    private fun validateEmptyFields(items: List<ComponentData>) {
        items.forEach { item ->
            if (item.contains(IsNecessarilyComponent)) {
                val listComponent = item.data[ListComponent::class.java] as? ListComponent
                if (listComponent != null) {
                    // Обработка списков с чекбоксами. Если ничего не выбрано, то добавляем ошибку
                    if (listComponent.items.none { it.contains(IsCheckedComponent) || it.contains(IsSelectedComponent) }) {
                        item.plusAssign(IsErrorComponent)
                    }
                } else {
                    // Остальные типы полей: если ввод пустой, добавляем ошибку и снимаем ошибку файла
                    (item.data[UserInputComponent::class.java] as? UserInputComponent)?.takeIf { it.input.isNullOrEmpty() }?.let {
                        item.plusAssign(IsErrorComponent)
                        // The file error is removed so that an empty required file field shows
                        // only the general error.
                        item.minusAssign(IsFileErrorComponent)
                    }
                }

                // обновляем вью только для полей с ошибкой
                if (item.contains(IsErrorComponent)){
                    view.refreshItem(item)
                }
            }
        }
    }

    /**
     * @return total size in bytes of the files that are not uploaded yet
     */
    private fun getTotalSize(component: ComponentData?): Long {
        // Counts only files that are not uploaded yet, with a missing size counted as 0; for
        // example, pending files of 2 MB and 1 MB plus one uploaded file give 3 MB in bytes.
        var size: Long = 0

        (component?.data?.get(ListComponent::class.java) as? ListComponent)?.items?.forEach { item ->
            if (item.data[IsFileComponent::class.java] is IsFileComponent
                && item.data[IsFileUploaded::class.java] !is IsFileUploaded
            ) {
                size += (item.data[IsFileComponent::class.java] as? IsFileComponent)?.size ?: 0
            }
        }

        return size
    }

    /** Клик по полю даты. Показываем диалог выбора даты */
    private fun onPickDateClick(item: ComponentData) {
        view.hideKeyboard()
        // The picked date is handled by onPickDateCallback for this item.
        view.showDatePickerDialog { onPickDateCallback(item, this@TaskProcessPresenter, it) }
    }

    /** Клик по дропдауну */
    private fun onDropdownClick(item: ComponentData) {
        // Nothing happens unless the field has both an id and an option list.
        val id = (item.data[IdComponent::class.java] as? IdComponent)?.id ?: return
        val items = (item.data[ListComponent::class.java] as? ListComponent)?.items ?: return
        // Recorded so that showed saves this field to the draft once the user returns from the
        // dropdown screen.
        fieldIdForDraftSave = id
        router.startDropdownScreen(id, items)
    }

    /** Переход из задания на описание */
    fun onDescriptionClick() {
        // Opens the first field whose type is "description", with an empty description when it has
        // none. Without such a field, only the keyboard is hidden.
        component?.let { component ->
            (component.data[ListComponent::class.java] as? ListComponent)?.items?.firstOrNull { item ->
                (item.data[TypeStringComponent::class.java] as? TypeStringComponent)?.type == "description"
            }?.let { item ->
                val description = (item.data[DescriptionComponent::class.java] as? DescriptionComponent)?.description ?: ""
                val image = (item.data[ImageComponent::class.java] as? ImageComponent)?.image
                router.navigate(TasksRouter.navigateToTaskAboutScreen(image, description))
            }
        }

        view.hideKeyboard()
    }

    /** Клик по кнопке перехода ко всем заданиям */
    fun onAllTasksBtnClick() {
        router.handleArguments(null)
    }

    /** Сканировать штрих-код*/
    private fun onBarCodeScanClick(item: ComponentData) {
        tasksAnalyticService.sendScanOpenClickEvent()
        view.hideKeyboard()
        // The scanner opens only when camera permission is granted; on denial nothing happens.
        view.requestCameraPermissions { isGranted ->
            if (isGranted) router.startBarcodeScanScreen { barcodeResultCallback(item, this@TaskProcessPresenter, it) }
        }
    }

    /**
     * При вводе данных/вызова диалога выбора в некоторых полях заданий,
     * по-хорошему надо их инвалидировать для восстановления черновика.
     * <p>
     * Этот метод проапдейтит поле с заданным значением черновика.
     */
    private fun invalidateDraftField(item: ComponentData) {
        // The values are read on the calling thread before the launch, so the write gets the field
        // as it is now. A null draft id is passed on as is. Missing values become empty strings or
        // an empty list.
        val draftId = (component?.data?.get(ChildIdComponent::class.java) as? ChildIdComponent)?.id
        val fieldId = (item.data[IdComponent::class.java] as? IdComponent)?.id ?: return
        val userInput = (item.data[UserInputComponent::class.java] as? UserInputComponent)?.input ?: ""
        val typeString = (item.data[TypeStringComponent::class.java] as? TypeStringComponent)?.type ?: ""
        val comment = (item.data[CommentComponent::class.java] as? CommentComponent)?.comment ?: ""
        val ids = (item.data[ListComponent::class.java] as? ListComponent)?.items?.filter { it.contains(IsSelectedComponent) || it.contains(IsCheckedComponent) }?.mapNotNull { (it.data[IdComponent::class.java] as? IdComponent)?.id } ?: emptyList()
        draftScope.launch {
            InvalidateDraftFieldWorker(draftId, this@TaskProcessPresenter, fieldId, typeString, userInput, ids, comment).run()
        }
    }

    /** Ввод данных (Строка,Цифра,Дата) */
    internal fun onInputField(item: ComponentData) {
        // The return inside let leaves the whole method, so nothing happens without a task id or a
        // field id.
        val taskId = component?.let { data ->
            (data.data[IdComponent::class.java] as? IdComponent)?.id ?: return
        } ?: return
        val fieldId = (item.data[IdComponent::class.java] as? IdComponent)?.id ?: return
        val input = (item.data[UserInputComponent::class.java] as? UserInputComponent)?.input ?: ""
        // The draft is updated before InputFieldUpdater runs.
        invalidateDraftField(item)
        scope.launch {
            InputFieldUpdater(input, item, this@TaskProcessPresenter, taskId, fieldId).run()
        }
    }

    /**
     * Обработка нажатия back
     * @param callback результат
     */
    fun onBackPressed(callback: () -> Unit) {
        // After saveDraftAndExit, back goes through at once.
        if (draftSaved) {
            callback()
            return
        }

        scope.launch {
            try {
                // Without a task or a draft id, there is nothing to keep or delete, so back goes
                // through at once.
                val draftId = component?.let { data ->
                    (data.data[ChildIdComponent::class.java] as? ChildIdComponent)?.id ?: run {
                        callback()
                        return@launch
                    }
                } ?: run {
                    callback()
                    return@launch
                }

                //проверяем на заполнение полей
                val hasUserInput = (component?.let { data ->
                    (data.data[ListComponent::class.java] as? ListComponent)?.items?.count { item ->
                        val input = (item.data[UserInputComponent::class.java] as? UserInputComponent)?.input
                        !input.isNullOrEmpty() || (item.data[ListComponent::class.java] as? ListComponent)?.items?.any { it.contains(IsSelectedComponent) || it.contains(IsCheckedComponent) } == true
                    }
                } ?: 0) > 0

                // With input, the user chooses in the save dialog, handled by BackPressedAction.
                // With none, the empty draft is deleted before going back.
                if (hasUserInput) {
                    view.showSaveDraftDialog { BackPressedAction(callback, this@TaskProcessPresenter)() }
                } else {
                    interactor.deleteDraft(draftId)
                    callback()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                callback()
            }
        }
    }

    /** Результат выбора файла */
    fun onTakeFileSuccess(componentData: ComponentData, path: String, name: String, size: Long) {
        // The file is saved to the draft on IO only when both a draft id and a field id exist. The
        // item is refreshed either way.
        scope.launch {
            view.fadeInProgress()
            component?.let { data ->
                (data.data[ChildIdComponent::class.java] as? ChildIdComponent)?.id?.let { draftId ->
                    (componentData.data[IdComponent::class.java] as? IdComponent)?.id?.let { fieldId ->
                        withContext(Dispatchers.IO) { saveTakenFile(draftId, fieldId, path, name, size, componentData) }
                    }
                }
            }

            view.refreshItem(componentData)
            view.fadeOutProgress()
        }
    }

    /**
     * Удаляет файл из поля
     */
    fun removeFilePath(item: ComponentData) {
        val imageComponent = item.data[ImageComponent::class.java] as? ImageComponent
        if (imageComponent != null && imageComponent.image != null) {
            // удаляем у компонента
            item.minusAssign(ImageComponent::class.java)
        }
        val userInputComponent = item.data[UserInputComponent::class.java] as? UserInputComponent
        if (userInputComponent != null) {
            userInputComponent.input = ""
            item.minusAssign(IsFileUploaded::class.java)
            item.minusAssign(IsFileComponent::class.java)
        }
        invalidateDraftField(item)
        view.refreshItem(item)
    }

    /** Добавляем ошибку */
    fun onTakeFileFailed(item: ComponentData) {
        // Добавляем ошибку к файлу, чтобы показать ошибку
        item.plusAssign(IsErrorComponent)
        // The flags are added before removeFilePath, so its refresh already shows the error.
        item.plusAssign(IsFileErrorComponent)
        removeFilePath(item)
    }

    /** отменяем загрузку файлов */
    fun onCancelClick() {
        uploadJob?.cancel()
    }

    /** Добавление/удаление задания в избранное */
    fun onFavoriteClick() {
        val component = component ?: return
        val isFavorite = component.data[IsFavoriteComponent::class.java] is IsFavoriteComponent
        if (isFavorite.not()) {
            with(component) { +IsFavoriteComponent }
            view.showFavoriteAddedMessage()
            view.setIsFavoriteActive()
            tasksAnalyticService.sendTaskAddToFavoriteAction()
        } else {
            component -= IsFavoriteComponent::class.java
            view.showFavoriteRemovedMessage()
            view.setIsFavoriteInactive()
        }

        scope.launch {
            withContext(Dispatchers.IO) {
                favoriteRequest(this@TaskProcessPresenter, component, isFavorite)
            }
        }
    }

    // аналитика диалогов геолокации
    fun onActionSwitchOffGpsOnStartSettings() {
        tasksAnalyticService.sendActionSwitchOffGpsOnStartSettingsEvent()
    }

    fun onActionSwitchOffGpsAtPictureSettings() {
        tasksAnalyticService.sendActionSwitchOffGpsAtPictureSettingsEvent()
    }

    fun onActionSwitchOffGpsWhileSendingTaskSettings() {
        tasksAnalyticService.sendActionSwitchOffGpsWhileSendingTaskSettingsEvent()
    }

    fun onActionSwitchOffGpsOnStartExit() {
        tasksAnalyticService.sendActionSwitchOffGpsOnStartExitEvent()
    }

    fun onActionSwitchOffGpsAtPictureExit() {
        tasksAnalyticService.sendActionSwitchOffGpsAtPictureExitEvent()
    }

    fun onActionSwitchOffGpsWhileSendingExit() {
        tasksAnalyticService.sendActionSwitchOffGpsWhileSendingExitEvent()
    }

    fun onActionAccessDeniedSettings() {
        tasksAnalyticService.sendActionAccessDeniedSettingsEvent()
    }

    fun onActionAccessDeniedExit() {
        tasksAnalyticService.sendActionAccessDeniedExitEvent()
    }

    fun onActionServerNotRespondingWindow() {
        tasksAnalyticService.sendActionServerNotRespondingWindowEvent()
    }

    fun onActionNoGeolocationDataWindow() {
        tasksAnalyticService.sendActionNoGeolocationDataWindowEvent()
    }

    /**
     * PDF extensions open the PDF screen, image extensions open the full image screen, and any
     * other extension, or none, opens the path as a link.
     */
    fun onOpenClick(item: ComponentData) {
        (item.data[UserInputComponent::class.java] as? UserInputComponent)?.input?.let { path ->
            val extension = getExtension(path)
            when {
                LimitConstant.getSupportedExtensionDocumentPdf().contains(extension) -> router.navigate(BaseRouter.toPdfScreen(path))
                LimitConstant.getSupportedExtensionImageJpgJpegPng().contains(extension) -> router.navigate(BaseRouter.toFullImageScreen(Image(path)))
                else -> router.openLink(path)
            }
        }
    }

    // Поделиться ссылкой на задание
    fun onShareClick() {
        // Builds the task's web link from this module's id, the tasks tab and the task id.
        val formatter = TasksFormatter()
        val args = TasksFormatterArguments(
            this@TaskProcessPresenter.getModuleConfiguration().id,
            WebUrlConsts.Tab.TASKS,
            arguments.id
        )
        val link = formatter.formatWebUrl(args)
        tasksAnalyticService.sendShareClick()
        router.shareLink(link)
    }

    /**
     * Takes the text after the last dot, drops any query and trims slashes:
     * "/files/report.pdf?v=2" gives "pdf". A path with no dot comes back whole, so "/files/report"
     * gives "files/report", which matches no list.
     */
    private fun getExtension(path: String): String {
        return path.substringAfterLast(".").substringBefore("?").trim('/')
    }

    /**
     * Suspends until the view calls back with the permission result; without a callback it waits
     * until the scope is cancelled.
     */
    internal suspend fun isLocationGranted(): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        view.requestLocationPermission { deferred.complete(it) }
        return deferred.await()
    }

    /**
     * LocationCollector is given the reference. Collection ends either at GeoTimeout or with a
     * ContinueThrowable; both are swallowed, and whatever the reference holds is returned. An
     * empty reference throws GeoPositionNotFoundThrowable, which callers treat like any other
     * failure. Other exceptions, such as LocationFakeThrowable and GpsDisabledException, reach the
     * callers.
     */
    internal suspend fun getLocation(): LocationService.Location {
        val location = AtomicReference<LocationService.Location?>()

        // по таймауту или прерыванию сбора возвращаем последнюю полученную локацию
        try {
            withTimeout(GeoTimeout) {
                geoLocationService.locationFlow.collect(LocationCollector(location))
            }
        } catch (e: TimeoutCancellationException) {
        } catch (e: ContinueThrowable) {
        }

        return location.get() ?: throw GeoPositionNotFoundThrowable()
    }

    /**
     * The scope is cancelled before the base destroy runs.
     */
    override fun destroy() {
        scope.coroutineContext.cancel()
        super.destroy()
    }

    /**
     * Продолжаем черновик
     * @param draftId id черновика
     * @param location геолокация старта задания из черновика
     */
    fun continueDraft(draftId: Int, location: Pair<Double, Double>?) {
        scope.launch {
            // кладём в задание геолокацию старта из черновика
            component?.plusAssign(GeolocationComponent(location))
            // The draft answers are loaded on IO and matched to the fields by answerId.
            val fields: List<AnswerDraftModel> = withContext(Dispatchers.IO) { DraftFieldsLoader(this@TaskProcessPresenter, draftId).load() }

            // заполняем поля задания значениями из черновика
            (component?.data?.get(ListComponent::class.java) as? ListComponent)?.items?.forEach { item ->
                val fieldId = (item.data[IdComponent::class.java] as? IdComponent)?.id ?: return@forEach
                val model = fields.firstOrNull { it.answerId == fieldId }
                // A field with no saved answer gets an empty value.
                val value = model?.value ?: ""
                val type = (item.data[TypeStringComponent::class.java] as? TypeStringComponent)?.type
                when (type) {
                    "file", "image" -> {
                        // A file or image field is restored only from a non-empty path: input,
                        // preview, and a file marker whose name is the text after the last "/" and
                        // whose size comes from the interactor.
                        if (value.isNotEmpty()) {
                            (item.data[UserInputComponent::class.java] as? UserInputComponent)?.input = value
                            item.plusAssign(ImageComponent(Image(value)))
                            item.plusAssign(IsFileComponent(value.substringAfterLast("/"), interactor.getFileSize(value)))
                        }
                    }

                    "dropdown_multiple_choice", "multiple_choice" -> {
                        // A non-empty comment is restored. Options whose id is in the saved list
                        // are marked selected for a dropdown and checked otherwise; an option
                        // without an id is compared as -1.
                        model?.comment?.takeIf { it.isNotEmpty() }?.let { item.plusAssign(CommentComponent(it)) }
                        (item.data[ListComponent::class.java] as? ListComponent)?.items?.filter { option ->
                            model?.options?.contains((option.data[IdComponent::class.java] as? IdComponent)?.id ?: -1) ?: false
                        }?.forEach { option ->
                            option.plusAssign(if (type == "dropdown_multiple_choice") IsSelectedComponent else IsCheckedComponent)
                        }
                    }

                    else -> (item.data[UserInputComponent::class.java] as? UserInputComponent)?.input = value
                }
            }

            // Обновляем Геоданные для таска, у которого геолокация привязана к Старт
            var isGeolocationAtStart = false
            (component?.data?.get(TaskSendingGeolocationComponent::class.java) as? TaskSendingGeolocationComponent)?.let {
                if (it.isGeolocationWhenStarting()) {
                    isGeolocationAtStart = true
                }
            }

            // requestStartTime launches on its own and is not awaited before the draft id is
            // written below.
            if (isGeolocationAtStart && startTime == null) {
                requestStartTime()
            }

            // пишем в компонент id черновика
            component?.plusAssign(ChildIdComponent(draftId))

            // обновляем задание
            view.refreshAll()
            // All fields are refreshed once, after every field has been filled.
            tasksAnalyticService.sendActionClickOnContinueBtn()
        }
    }

    /**
     * Начинаем задание заново: удаляем старый черновик и создаём новый
     * @param draftId id старого черновика
     */
    fun restartDraft(draftId: Int) {
        // The old draft is deleted first, then a new one is saved with only the task id and title.
        scope.launch {
            // удаляем старый черновик
            interactor.deleteDraft(draftId)

            // создаём новый черновик без геолокации и времени старта
            val draft = interactor.saveDraft(arguments.id, taskTitle = title ?: "")
            if (draft != null) component?.plusAssign(ChildIdComponent(draft.draftId))

            // если старт задания привязан к геолокации - получаем новые данные
            var isGeolocationAtStart = false
            (component?.data?.get(TaskSendingGeolocationComponent::class.java) as? TaskSendingGeolocationComponent)?.let {
                if (it.isGeolocationWhenStarting()) {
                    isGeolocationAtStart = true
                }
            }

            // startTime is cleared only when start geolocation is required, so requestStartTime
            // does not stop early.
            if (isGeolocationAtStart) {
                startTime = null
                requestStartTime()
            }
            tasksAnalyticService.sendActionClickOnRestartBtn()
        }
    }

    /**
     * Создаём новый черновик по значениям по умолчанию
     * @param taskId id задания
     */
    private fun createNewDraft(taskId: Int) {
        // A new draft is saved with only the task id and title. Start geolocation and time are
        // then requested only if the task requires them and no start time is known yet.
        scope.launch {
            val draft = interactor.saveDraft(taskId, taskTitle = title ?: "")
            if (draft != null) component?.plusAssign(ChildIdComponent(draft.draftId))
            // если старт задания привязан к геолокации - получаем данные
            var isGeolocationAtStart = false
            (component?.data?.get(TaskSendingGeolocationComponent::class.java) as? TaskSendingGeolocationComponent)?.let {
                if (it.isGeolocationWhenStarting()) {
                    isGeolocationAtStart = true
                }
            }
            if (isGeolocationAtStart && startTime == null) {
                requestStartTime()
            }
        }
    }

    /**
     * Сохраняем черновик и выходим на главный экран
     */
    fun saveDraftAndExit() {
        // No draft is written here; draft fields are saved as they change. This marks the draft as
        // kept, sets the shared flag and the back-press flag, and goes to the main screen.
        tasksAnalyticService.sendActionDraftCreated()
        view.showOfflineDraftSaveToast()
        offlineDraftSaveProvider.setIsDraftSaved(true)
        draftSaved = true
        router.backToMainScreen()
    }

    /**
     * Удаляем черновик и выходим
     * @param callback вызывается после удаления черновика
     */
    fun deleteDraftAndExit(callback: () -> Unit) {
        // The callback runs after the delete, and also when there is no task or draft id.
        scope.launch {
            component?.let { data ->
                (data.data[ChildIdComponent::class.java] as? ChildIdComponent)?.id?.let { draftId ->
                    interactor.deleteDraft(draftId)
                }
            }
            callback()
        }
    }

    /**
     * Thrown by getLocation when no location was collected.
     */
    class GeoPositionNotFoundThrowable : Throwable()
    /**
     * Caught in getLocation as a normal end of collection, not as an error.
     */
    class ContinueThrowable : Throwable()

    companion object {
        /**
         * Action strings compared with the argument in onComponentClick and handleClick.
         */
        const val ActionShowDescription = "action_show_description"
        const val ActionScrollBack = "action_scroll_back"
        const val ActionClick = "action_click"
        const val ActionEnter = "action_enter"
        const val ActionChooserChange = "action_chooser_change"
        const val ActionDone = "action_done"
        const val ActionReplaceFile = "action_replace_file"
        const val ActionAddFile = "action_add_file"
        const val ActionDropdownClick = "action_dropdown_click"
        const val ActionScan = "action_scan"

        const val ActionClickOnDisabledComment = "action_click_on_disabled_comment"

        /**
         * A location fix more accurate than this ends the collecting in getLocation.
         */
        const val GeoMinAccuracyMeters = 25F
        /**
         * Upper bound in milliseconds, that is 20 s, on location collection in getLocation.
         */
        const val GeoTimeout = 20_000L
    }
}
