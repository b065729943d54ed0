/*
 * Runs the task-processing screen: a list of form fields plus overlays for task completion, the
 * limit stub, location checks, upload progress and a set of modal dialogs. The presenter drives it
 * by calling setFields, the refresh methods and the show/hide methods. User actions such as send,
 * menu taps, file picks and dialog buttons go back to presenter methods. Two flags are shared
 * across methods: isScreenHided, kept by showed/hided, and isDialogVisible, which every
 * builder-based dialog sets when shown and clears in its buttons. The geolocation and server
 * dialogs open only while both flags are false.
 */
package com.elberex.tasks.screens.process

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.gone
import com.elberex.core.tint
import com.elberex.core.visible
import com.elberex.core.app.BaseApp
import com.elberex.core.data.ComponentData
import com.elberex.core.data.DescriptionComponent
import com.elberex.core.data.IsCameraOnlyComponent
import com.elberex.core.data.IsFileComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.TypeStringComponent
import com.elberex.core.data.UserInputComponent
import com.elberex.core.di.annotations.IsTablet
import com.elberex.core.dialogs.SelectFileDialog
import com.elberex.core.screens.details.BaseDetailsView
import com.elberex.core.screens.support_chooser.MessagesModuleLauncher
import com.elberex.core.services.Notifier
import com.elberex.core.services.favorites.FavoriteAddedSnackBar
import com.elberex.core.services.favorites.FavoriteRemovedSnackBar
import com.elberex.core.services.haptics.HapticsService
import com.elberex.core.utils.FileUtils
import com.elberex.core.utils.MenuUtils
import com.elberex.core.utils.requestPermissions
import com.elberex.core.view.ElberexButtonView
import com.elberex.core.view.ElberexToolbar
import com.elberex.core.view.LogoController
import com.elberex.tasks.R
import com.elberex.tasks.screens.process.adapter.FieldsComponentAdapter
import com.elberex.tasks.screens.process.adapter.MarginLastItemItemDecoration
import com.elberex.tasks.screens.process.adapter.MarginsBetweenItemsItemDecoration
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Calendar
import javax.inject.Inject
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class TaskProcessView @Inject constructor(
    @IsTablet private val isTablet: Boolean
) : BaseDetailsView<TaskProcessPresenter>(), KeyboardVisibilityEventListener {

    /**
     * Lazy, so the adapter is built with the presenter only on first use. That first use is in
     * bindView, not at construction.
     */
    private val adapter by lazy {
        FieldsComponentAdapter(presenter, isTablet)
    }

    private val list by lazy {
        root.findViewById<RecyclerView>(R.id.list)
    }

    private val sendButton by lazy {
        root.findViewById<ElberexButtonView>(R.id.send_button)
    }

    private val checkingYourLocationLayout by lazy {
        root.findViewById<FrameLayout>(R.id.checking_your_location_layout)
    }
    /**
     * Resolved from the application's assembly when the view is constructed. It is used only on
     * tablets, to put the logo in the toolbar.
     */
    private val logoController: LogoController = BaseApp.getApplication().assembly.getInstance(LogoController::class.java)

    private val hapticsService: HapticsService = BaseApp.getApplication().assembly.getInstance(HapticsService::class.java)
    private var keyboardVisibilityListener: Unregistrar? = null
    private var progressDialog: AlertDialog? = null
    private var uploadProgressBar: ProgressBar? = null
    private var uploadTextView: TextView? = null
    private var menuFavoriteItem: MenuItem? = null
    private var titleString: String? = null
    /**
     * Set true in hided and false in showed. The three geolocation/server dialogs check it so they
     * never open over a screen that is not visible.
     */
    private var isScreenHided = false
    /**
     * Shared guard for modal prompts. Each builder dialog sets it to true just before show() and
     * resets it in its button handlers. Only the geoposition, server and no-access dialogs refuse
     * to open while it is true.
     */
    private var isDialogVisible = false

    //limit stub
    private val frameTaskComplete by lazy {
        root.findViewById<FrameLayout>(R.id.frame_task_complete)
    }
    private val titleText by lazy {
        root.findViewById<TextView>(R.id.title_text)
    }
    private val subtitleText by lazy {
        root.findViewById<TextView>(R.id.subtitle_text)
    }

    private val allTasksBtn by lazy {
        root.findViewById<ElberexButtonView>(R.id.all_tasks_btn)
    }

    private val retryBtn by lazy {
        root.findViewById<ElberexButtonView>(R.id.retry_btn)
    }

    private val warnImage by lazy {
        root.findViewById<ImageView>(R.id.warn_image)
    }

    private val listLayout by lazy {
        root.findViewById<View>(R.id.list_layout)
    }

    private val limitLayout by lazy {
        root.findViewById<View>(R.id.limit_layout)
    }

    private val comeBackTextView by lazy {
        root.findViewById<TextView>(R.id.text_come_back)
    }

    private val stubAllTaskBtn by lazy {
        root.findViewById<ElberexButtonView>(R.id.stub_all_tasks_btn)
    }

    /**
     * Nullable and looked up through root?, so every toolbar call below uses safe calls. When the
     * layout has no toolbar, the title, menu and logo steps are skipped.
     */
    private val toolbar: ElberexToolbar? by lazy {
        root?.findViewById(R.id.toolbar)
    }

    override fun getLayoutId(): Int = R.layout.screen_tasks_details

    /**
     * Wires the list, toolbar menu, click handlers and keyboard listener once per view binding.
     * The keyboard registration made here is the one destroy() unregisters.
     */
    override fun bindView(view: View?) {
        list.apply {
            // With no item animator, notifyItemChanged from refreshItem redraws the row in place
            // without a change animation.
            itemAnimator = null
            adapter = this@TaskProcessView.adapter
            // The first decoration adds spacing between rows; the second adds extra space after
            // the last row.
            addItemDecoration(MarginsBetweenItemsItemDecoration(12f))
            addItemDecoration(MarginLastItemItemDecoration(64f))
            layoutManager = LinearLayoutManager(context)
        }

        toolbar?.setNavigationOnClickListener { activity.onBackPressedDispatcher.onBackPressed() }
        toolbar?.inflateMenu(menuResourceId)
        toolbar?.setOnMenuItemClickListener { menuItem -> onMenuItemSelected(menuItem) }
        keyboardVisibilityListener = KeyboardVisibilityEvent.registerEventListener(activity, this)
        sendButton.setOnClickListener { presenter.onSendClick() }
        allTasksBtn.setOnClickListener { presenter.onAllTasksBtnClick() }
        stubAllTaskBtn.setOnClickListener { presenter.onAllTasksBtnClick() }
        // Lets the root take focus in touch mode, so focus can leave a field's input when
        // clearFocus runs.
        root.isFocusableInTouchMode = true
        warnImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_clock_bg_secondary))

        if (isTablet) {
            logoController.attachToolbar(toolbar)
            logoController.showCompanyLogo()
        }
    }

    override fun getMenuResourceId(): Int = R.menu.menu_share_favorite

    /**
     * Caches the favorite item from the toolbar menu. onMenuItemSelected then recognises it by
     * identity, while share is matched by id.
     */
    override fun prepareMenu(menu: Menu) {
        super.prepareMenu(menu)
        menuFavoriteItem = toolbar?.menu?.findItem(R.id.favorite)
        MenuUtils.customizeMenuItemsColor(menu, context)
    }

    override fun onMenuItemSelected(menuItem: MenuItem?): Boolean {
        if (menuItem == menuFavoriteItem) {
            // Haptic feedback is fired before the presenter handles the favorite toggle.
            hapticsService.trigger(this.root)
            presenter.onFavoriteClick()
            return true
        }

        if (menuItem?.itemId == R.id.share) {
            presenter.onShareClick()
            return true
        }

        return super.onMenuItemSelected(menuItem)
    }

    /**
     * Re-applies the title stored by setTitle to both the toolbar and the base view whenever the
     * screen is shown again. It also clears isScreenHided so guarded dialogs can open.
     */
    override fun showed() {
        super.showed()
        toolbar?.title = titleString
        isScreenHided = false
        super.setTitle(titleString)
    }

    /**
     * Marks the screen hidden and closes the keyboard, so guarded dialogs stop opening until
     * showed() runs.
     */
    override fun hided() {
        super.hided()
        isScreenHided = true
        hideKeyboard()
    }

    override fun destroy() {
        super.destroy()
        keyboardVisibilityListener?.unregister()
    }

    /**
     * Stores the title so showed() can restore it later, then sets it on the toolbar and the base
     * class.
     */
    override fun setTitle(title: String?) {
        titleString = title
        toolbar?.title = title
        super.setTitle(title)
    }

    /**
     * Called by the keyboard visibility library. The send button is hidden while the keyboard is
     * open. On close, focus is cleared and a layout pass is requested on the list container.
     */
    override fun onVisibilityChanged(isOpen: Boolean) {
        sendButton.visibility = if (isOpen) View.GONE else View.VISIBLE
        if (!isOpen) {
            clearFocus()
            listLayout.requestLayout()
        }
    }

    /**
     * Hands the components to the adapter and reveals the list container.
     */
    fun setFields(items: List<ComponentData>) {
        adapter.setItems(items)
        listLayout.visibility = View.VISIBLE
    }

    fun hideContent() {
        root.visibility = View.GONE
    }

    fun showContent() {
        root.visibility = View.VISIBLE
    }

    /**
     * Posts the refresh to root's message queue so it runs after the current work finishes. Any
     * exception thrown by notifyItemChanged is caught and dropped.
     */
    fun refreshItem(position: Int) {
        root.post {
            runCatching { adapter.notifyItemChanged(position) }
        }
    }

    /**
     * Same deferral and exception swallowing as the position overload, but the adapter resolves
     * the row from the ComponentData itself.
     */
    fun refreshItem(item: ComponentData) {
        root.post {
            runCatching { adapter.notifyItemChanged(item) }
        }
    }

    /**
     * Runs immediately, unlike refreshItem, and redraws every row.
     */
    fun refreshAll() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Asks for CAMERA and forwards the single granted flag to the caller.
     */
    fun requestCameraPermissions(callback: (Boolean) -> Unit) {
        activity.requestPermissions(
                arrayOf(Manifest.permission.CAMERA)
        ) { granted -> callback(granted) }
    }


    /**
     * Opens on the current date from Calendar.getInstance(). The callback receives a zero-padded
     * year-month-day string.
     */
    fun showDatePickerDialog(callback: (String) -> Unit) {
        val calendar = Calendar.getInstance()
        val dialog = DatePickerDialog(context, DatePickerDialog.OnDateSetListener { _, year, month, day ->

            val date = String.format("%d-%02d-%02d", year, month + 1, day)
            callback(date)

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        dialog.show()
    }

    /**
     * Reuses one lazily built scroller. If the layout manager is not a LinearLayoutManager, the
     * safe cast yields null and nothing scrolls.
     */
    fun scrollToPosition(position: Int) {
        smoothScroller.targetPosition = position
        val layoutManager = (list.layoutManager as? LinearLayoutManager)
        layoutManager?.startSmoothScroll(smoothScroller)
    }

    private val smoothScroller: RecyclerView.SmoothScroller by lazy {
        object : LinearSmoothScroller(context) {
            /**
             * SNAP_TO_START aligns the target item's top with the top of the list, instead of
             * scrolling only until it becomes visible.
             */
            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
    }

    /**
     * Shows the completion frame and hides the send button, the list container and the list
     * itself.
     */
    fun showFrameTaskComplete() {
        frameTaskComplete.visibility = View.VISIBLE
        sendButton.visibility = View.GONE
        listLayout.visibility = View.GONE
        list.visibility = View.GONE
    }


    fun setTitleText(text: String) {
        titleText.text = text
    }

    fun setSubtitleText(subTitle: String) {
        subtitleText.text = subTitle
    }

    fun hideRetryBtn() {
        retryBtn.visibility = View.GONE
    }

    fun showWarnImage() {
        warnImage.visibility = View.VISIBLE
    }

    fun showTaskNotAvailableToast() {
        Notifier.notify(
                root,
                R.string.tasks_task_unavailable_refresh_page_19001_error,
                Notifier.Length.LONG
        )
    }

    fun showFieldNotAvailableToast() {
        Notifier.notify(
                root,
                R.string.tasks_field_unavailable_refresh_page_19002_error,
                Notifier.Length.LONG
        )
    }

    fun showLimitReachedToast() {
        Notifier.notify(root, R.string.tasks_answers_limit_reached_refresh_page_19009_error, Notifier.Length.LONG)
    }

    fun showTaskStatusChangedToast() {
        Notifier.notify(root, R.string.tasks_error_status_changed_text, Notifier.Length.LONG)
    }

    /**
     * Builds a SelectFileDialog config from the field's components and routes each pick result
     * back to the presenter for that item.
     */
    fun showFileChooser(item: ComponentData) {
        val title = (item.data[TitleComponent::class.java] as? TitleComponent)?.title
        val description = (item.data[DescriptionComponent::class.java] as? DescriptionComponent)?.description
        // "isFill" is true whenever the item carries an IsFileComponent. It enables retake and
        // remove, and together with isUri it also enables open.
        val isFill = (item.data[IsFileComponent::class.java] as? IsFileComponent) != null
        // True only when the item has user input that FileUtils.isLocal reports as not local. When
        // there is no input it is false.
        val isUri = (item.data[UserInputComponent::class.java] as? UserInputComponent)?.input?.let { !FileUtils.isLocal(it) } ?: false
        val isImage = (item.data[TypeStringComponent::class.java] as? TypeStringComponent)?.type == "image"
        val isCamera = item.contains(IsCameraOnlyComponent)

        val config = with(SelectFileDialog.Config.Builder()) {
            title(title)
            description(description)
            retake(isFill)
            if (isFill && isUri) open()

            // Only one source is added. Camera-only wins over an "image" type, which wins over
            // plain files.
            if (isCamera) {
                camera()
            } else if (isImage) {
                images()
            } else {
                files()
            }

            if (isFill) {
                remove()
            }

            build()
        }

        // Each result is mapped to a presenter call for this item. A File result with a non-null
        // error goes to onTakeFileFailed; otherwise its path, name and size go to
        // onTakeFileSuccess.
        val dialog = SelectFileDialog(config) { take ->
            when (take) {
                is SelectFileDialog.Take.File -> {
                    if (take.error != null) {
                        presenter.onTakeFileFailed(item)
                    } else {
                        presenter.onTakeFileSuccess(item, take.path, take.name, take.size)
                    }
                }
                is SelectFileDialog.Take.Remove -> presenter.removeFilePath(item)
                is SelectFileDialog.Take.Open -> presenter.onOpenClick(item)
                is SelectFileDialog.Take.Camera -> return@SelectFileDialog presenter.hasFreeSpace()
            }
            true
        }

        // With exactly one configured type, that option runs straight away through onClick and no
        // chooser list is shown. With two or more, the dialog is created and shown.
        if (config.types.size == 1) {
            dialog.onClick(context, config.types.first())
        } else {
            dialog.create(context).show()
        }
    }

    /**
     * Creates the progress dialog with a cancel action wired to the presenter, then caches its
     * text and progress views. Until this runs, setDownloadText and setDownloadProgress act on
     * null and change nothing.
     */
    fun showProgressDialog() {
        progressDialog = DownloadDialog(context) {
            presenter.onCancelClick()
        }
        uploadTextView = progressDialog
                ?.findViewById(R.id.upload_text)
        uploadProgressBar = progressDialog
                ?.findViewById(R.id.upload_progress)
    }

    fun setDownloadText(uploadText: String) {
        uploadTextView?.text = uploadText
    }

    fun setDownloadProgress(uploadProgress: Int) {
        uploadProgressBar?.progress = uploadProgress
    }

    fun hideUploadDialog() {
        progressDialog?.dismiss()
    }

    fun showWarnImageOversize() {
        Notifier.notify(
                root,
                R.string.common_upload_image_size_exceeded_2010_error,
                Notifier.Length.LONG
        )
    }

    fun showWarnUnSupportFormats() {
        Notifier.notify(
                root,
                R.string.common_upload_wrong_file_extension_2011_error,
                Notifier.Length.LONG
        )
    }

    fun showWarnFileOverSize() {
        Notifier.notify(
                root,
                R.string.common_upload_file_size_exceeded_2009_error,
                Notifier.Length.LONG
        )
    }

    fun showWarnUploadError() {
        Notifier.notify(
                root,
                R.string.common_file_upload_error,
                Notifier.Length.LONG
        )
    }

    fun showErrorUpload(message: String) {
        Notifier.notify(root, message, Notifier.Length.LONG)
    }

    fun showFavoriteAddedMessage() {
        FavoriteAddedSnackBar(root)
    }

    fun showFavoriteRemovedMessage() {
        FavoriteRemovedSnackBar(root)
    }

    /**
     * Replaces the favorite icon with the active bookmark tinted favoriteActive.
     */
    fun setIsFavoriteActive() {
        toolbar?.menu?.findItem(R.id.favorite)?.apply {
            icon = tint(R.drawable.ic_bookmark_active, R.color.favoriteActive)
        }
    }

    /**
     * Sets the inactive, navBarElement-tinted icon and then also calls invalidateOptionsMenu,
     * which setIsFavoriteActive does not do.
     */
    fun setIsFavoriteInactive() {
        toolbar?.menu?.findItem(R.id.favorite)?.apply {
            icon = tint(R.drawable.ic_bookmark, R.color.navBarElement)
        }
        invalidateOptionsMenu()
    }


    fun showErrorClickDisabled() {
        Notifier.notify(root, R.string.tasks_select_answer_error, Notifier.Length.LONG)
    }

    /**
     * Hides the keyboard if it is visible and forces a global layout pass.
     */
    fun hideKeyboardIfVisible() {
        if (KeyboardVisibilityEvent.isKeyboardVisible(activity)) {
            this.hideKeyboard()
            root.rootView.viewTreeObserver.dispatchOnGlobalLayout()
        }
    }
    /**
     * Clears focus from whichever view in the activity holds it; if no view has focus, nothing
     * happens.
     */
    fun clearFocus() {
        activity.currentFocus?.clearFocus()
    }

    fun hideToolbar() {
        toolbar?.gone()
    }

    /**
     * Requests fine and coarse location together and passes one combined granted flag to the
     * callback.
     */
    fun requestLocationPermission(callback: (Boolean) -> Unit) {
        activity.requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) { granted -> callback(granted) }
    }

    fun showCheckingYourLocationLayout() {
        checkingYourLocationLayout?.visible()
    }

    fun hideCheckingYourLocationLayout() {
        checkingYourLocationLayout?.gone()
    }

    /**
     * Opens only when no guarded dialog is up and the screen is shown; otherwise the call is
     * ignored and the callback is never invoked. The presenter is notified before the dialog is
     * built.
     */
    fun showWeCantFindYourGeopositionDialog(isStartTask: Boolean, callback: () -> Unit) {
        if (!isDialogVisible && !isScreenHided) {
            presenter.onActionNoGeolocationDataWindow()

            val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(context)

            builder.setTitle(R.string.common_we_cant_find_your_geoposition_text)
            builder.setMessage(R.string.tasks_check_your_smartphone_settings_text)
            builder.setPositiveButton(R.string.tasks_try_once_again_btn) { _, _ ->
                isDialogVisible = false
                callback()
            }

            // On task start the negative button leaves through presenter.back(). Otherwise it only
            // clears the flag and returns to the task.
            if (isStartTask) {
                builder.setNegativeButton(R.string.tasks_go_out_of_task_btn) { _, _ ->
                    isDialogVisible = false
                    presenter.back()
                }
            } else {
                builder.setNegativeButton(R.string.tasks_back_to_task_execution_btn) { _, _ ->
                    isDialogVisible = false
                }
            }
            // Not cancelable, so the dialog can close only through its buttons, each of which
            // resets isDialogVisible.
            builder.setCancelable(false)
            isDialogVisible = true
            builder.show()
        }
    }

    /**
     * Same guard as the geoposition dialog, with three buttons. Retry runs the callback. Support
     * hides the location overlay and starts the support module from the assembly. The neutral
     * button either exits or stays, depending on isStartTask.
     */
    fun showNoServerConnectionDialog(isStartTask: Boolean, callback: () -> Unit) {
        if (!isDialogVisible && !isScreenHided) {
            presenter.onActionServerNotRespondingWindow()

            val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(context)

            builder.setTitle(R.string.tasks_no_server_connection_text)
            builder.setMessage(R.string.tasks_ask_support_or_try_again_text)
            builder.setPositiveButton(R.string.tasks_try_once_again_btn) { _, _ ->
                isDialogVisible = false
                callback()
            }
            builder.setNegativeButton(R.string.tasks_ask_support_btn) { _, _ ->
                isDialogVisible = false
                hideCheckingYourLocationLayout()
                BaseApp.getApplication().assembly.getInstance(MessagesModuleLauncher::class.java).startSupport()
            }

            if (isStartTask) {
                builder.setNeutralButton(R.string.tasks_go_out_of_task_btn) { _, _ ->
                    isDialogVisible = false
                    presenter.back()
                }
            } else {
                builder.setNeutralButton(R.string.tasks_back_to_the_task_btn) { _, _ ->
                    isDialogVisible = false
                }
            }
            builder.setCancelable(false)
            isDialogVisible = true
            builder.show()
        }
    }

    /**
     * Both branches log the same context event and differ only in the settings screen opened. With
     * GPS disabled it opens location source settings; otherwise it logs access-denied and opens
     * this app's details page.
     */
    fun showNoAccessGeopositionDialog(isGPSDisabled: Boolean, isStartTask: Boolean, isTaskProcess: Boolean, isSendAnswer: Boolean) {
        if (!isDialogVisible && !isScreenHided) {
            val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(context)

            builder.setTitle(R.string.tasks_no_access_to_geoposition_text)
            builder.setMessage(R.string.tasks_access_to_geoposition_needed_text)

            if (isGPSDisabled) {
                // The when takes the first true flag, in the order isStartTask, isTaskProcess,
                // isSendAnswer. If all three are false, no event is sent.
                when {
                    isStartTask -> {
                        presenter.onActionSwitchOffGpsOnStartSettings()
                    }
                    isTaskProcess -> {
                        presenter.onActionSwitchOffGpsAtPictureSettings()
                    }
                    isSendAnswer -> {
                        presenter.onActionSwitchOffGpsWhileSendingTaskSettings()
                    }
                }
                builder.setPositiveButton(R.string.common_settings_button) { _, _ ->
                    isDialogVisible = false
                    hideCheckingYourLocationLayout()
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    ContextCompat.startActivity(context, intent, null)
                }
            } else {
                when {
                    isStartTask -> {
                        presenter.onActionSwitchOffGpsOnStartSettings()
                    }
                    isTaskProcess -> {
                        presenter.onActionSwitchOffGpsAtPictureSettings()
                    }
                    isSendAnswer -> {
                        presenter.onActionSwitchOffGpsWhileSendingTaskSettings()
                    }
                }
                builder.setPositiveButton(R.string.common_settings_button) { _, _ ->
                    isDialogVisible = false
                    hideCheckingYourLocationLayout()
                    presenter.onActionAccessDeniedSettings()
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // Uses a package: URI built from the app's own package name so the system
                    // opens this app's details page. FLAG_ACTIVITY_NEW_TASK is set on the intent.
                    intent.data = Uri.fromParts("package", context.packageName, null)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    ContextCompat.startActivity(context, intent, null)
                }
            }
            // Exit logs access-denied, then the exit event for the first true context flag, in the
            // same priority as above, and finally navigates back.
            builder.setNegativeButton(R.string.tasks_go_out_of_task_btn) { _, _ ->
                isDialogVisible = false
                presenter.onActionAccessDeniedExit()
                when {
                    isStartTask -> {
                        presenter.onActionSwitchOffGpsOnStartExit()
                    }
                    isTaskProcess -> {
                        presenter.onActionSwitchOffGpsAtPictureExit()
                    }
                    isSendAnswer -> {
                        presenter.onActionSwitchOffGpsWhileSendingExit()
                    }
                }
                presenter.back()
            }
            builder.setCancelable(false)
            isDialogVisible = true
            builder.show()
        }
    }

    /**
     * Reveals the limit stub layout over the content and sets the come-back text. It does not hide
     * the list.
     */
    fun showLimitReachedStub(comeBackText: String) {
        limitLayout.visibility = View.VISIBLE
        comeBackTextView.text = comeBackText
    }

    /**
     * Does not check the guard flags and always shows. Setting isDialogVisible then suppresses the
     * guarded dialogs until continue or restart is pressed. Continue passes both the draft id and
     * the location to the presenter.
     */
    fun showContinueDraftDialog(draftId: Int, location: Pair<Double, Double>) {
        val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(R.string.tasks_interrupted_process_text)
        builder.setMessage(R.string.tasks_saved_everything_continue_text)
        builder.setPositiveButton(R.string.common_continue_button) { _, _ ->
            presenter.continueDraft(draftId, location)
            isDialogVisible = false
        }
        builder.setNegativeButton(R.string.tasks_draft_restart_btn) { _, _ ->
            presenter.restartDraft(draftId)
            isDialogVisible = false
        }
        builder.setCancelable(false)
        isDialogVisible = true
        builder.show()


    }

    /**
     * Save-and-exit hands off to the presenter. Stay clears the flag and cancels the dialog.
     */
    fun showOfflineSaveDraftDialog() {
        val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(R.string.tasks_no_internet_connection_text)
        builder.setMessage(R.string.tasks_draft_save_draft)
        builder.setPositiveButton(R.string.tasks_save_and_exit_button) { _, _ ->
            isDialogVisible = false
            presenter.saveDraftAndExit()
        }
        builder.setNegativeButton(R.string.tasks_save_draft_stay_btn) { dialogInterface, _ ->
            isDialogVisible = false
            dialogInterface?.cancel()
        }
        builder.setCancelable(false)
        isDialogVisible = true
        builder.show()
    }

    /**
     * Yes runs the callback directly. No hands the same callback to deleteDraftAndExit, so the
     * caller's continuation is passed on through that presenter call as well.
     */
    fun showSaveDraftDialog(callback: () -> Unit) {
        val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(R.string.tasks_draft_save_draft)
        builder.setMessage(R.string.tasks_draft_available_time_frame)
        builder.setPositiveButton(R.string.common_yes_button) { _, _ ->
            isDialogVisible = false
            callback()
        }
        builder.setNegativeButton(R.string.common_no_button) { _, _ ->
            isDialogVisible = false
            presenter.deleteDraftAndExit(callback)
        }
        builder.setCancelable(false)
        isDialogVisible = true
        builder.show()
    }

    fun showOfflineDraftSaveToast() {
        Notifier.notify(root, R.string.tasks_internet_connection_lost_hint, Notifier.Length.LONG)
    }

    /**
     * Unlike the other builder dialogs, this one can close without a button. The OK button
     * dismisses it after clearing the flag.
     */
    fun showNotEnoughFreeSpaceDialog() {
        val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(R.string.tasks_draft_video_memory_limit)
        builder.setMessage(R.string.tasks_draft_video_memory_limit_full_message)
        builder.setPositiveButton(R.string.tasks_draft_video_memory_limit_ok_btn) { dialogInterface, _ ->
            isDialogVisible = false
            dialogInterface?.dismiss()
        }
        // This dialog is cancelable. Closing it with back or an outside tap clears the flag too.
        builder.setCancelable(true)
        builder.setOnCancelListener { isDialogVisible = false }
        isDialogVisible = true
        builder.show()
    }
}
