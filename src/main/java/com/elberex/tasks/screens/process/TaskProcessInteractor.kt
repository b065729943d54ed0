/*
 * Loads a task, and optionally the answers of one attempt, from the tasks API and turns them into
 * a tree of ComponentData nodes built with the unary-plus builder. The tree holds task flags, a
 * description node, one node per task field with any earlier answer filled in, and a status node
 * when answers were loaded. The remaining methods pass calls through to the API, upload, favorites
 * and network services. A draft region stores answers and files locally through the draft
 * repository and draft file provider. The only state is the injected services; none of the methods
 * keep data between calls.
 */
package com.elberex.tasks.screens.process

import com.elberex.commonresources.data.api.Image
import com.elberex.core.app.BaseApp
import com.elberex.core.data.CommentComponent
import com.elberex.core.data.Component
import com.elberex.core.data.IdComponent
import com.elberex.core.data.IsFavoriteComponent
import com.elberex.core.data.IsNewComponent
import com.elberex.core.data.TaskSendingGeolocationComponent
import com.elberex.core.data.IsNecessarilyComponent
import com.elberex.core.data.UserInputComponent
import com.elberex.core.data.IsMultipleChoiceComponent
import com.elberex.core.data.IsSelectedComponent
import com.elberex.core.data.IsCheckedComponent
import com.elberex.core.data.IsAllowCommentingComponent
import com.elberex.core.data.TypeIdComponent
import com.elberex.core.data.IsFileComponent
import com.elberex.core.data.IsFileUploaded
import com.elberex.core.data.IsCameraOnlyComponent
import com.elberex.core.data.IsCompileGeolocationComponent
import com.elberex.core.data.CommentsListComponent
import com.elberex.core.data.ComponentData
import com.elberex.core.data.DateTimeInputComponent
import com.elberex.core.data.DescriptionComponent
import com.elberex.core.data.DocumentInputComponent
import com.elberex.core.data.DropdownInputComponent
import com.elberex.core.data.EmailInputComponent
import com.elberex.core.data.ImageComponent
import com.elberex.core.data.ImageInputComponent
import com.elberex.core.data.IndicatorComponent
import com.elberex.core.data.IsAnswersLimitReachedComponent
import com.elberex.core.data.LabelComponent
import com.elberex.core.data.MultiChoiceInputComponent
import com.elberex.core.data.NumberInputComponent
import com.elberex.core.data.PhoneInputComponent
import com.elberex.core.data.PhotoInputComponent
import com.elberex.core.data.PointsFromMaxPointsComponent
import com.elberex.core.data.ProgressComponent
import com.elberex.core.data.TextInputComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.TypeStringComponent
import com.elberex.core.data.api.BaseElberexBean
import com.elberex.core.providers.UserIconProvider
import com.elberex.core.services.FileUploadApiService
import com.elberex.core.services.UploadProgressRequestBody
import com.elberex.core.services.dto.FileUploadResponse
import com.elberex.core.services.favorites.FavoritesService
import com.elberex.core.services.favorites.taskFavorite
import com.elberex.core.services.network.NetworkStateProvider
import com.elberex.core.toBoolean
import com.elberex.screens.types.base.interactor.Interactor
import com.elberex.tasks.data.api.response.Answer
import com.elberex.tasks.data.api.response.AnswerDetailResponse
import com.elberex.tasks.data.api.response.AnswerDetailsFieldDto
import com.elberex.tasks.data.api.response.TaskDto
import com.elberex.tasks.data.api.response.TaskFieldDto
import com.elberex.tasks.data.api.response.TaskResponseDto
import com.elberex.tasks.data.api.response.TimeAndLocationRequestPart
import com.elberex.tasks.data.api.response.TimeResponse
import com.elberex.tasks.data.model.AnswerDraftModel
import com.elberex.tasks.data.model.DraftModel
import com.elberex.tasks.data.repository.TaskDraftRepository
import com.elberex.tasks.providers.TaskDraftFileProvider
import com.elberex.tasks.providers.TasksStringProvider
import com.elberex.tasks.services.TasksApiService
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.net.UnknownHostException

class TaskProcessInteractor : Interactor() {

    companion object {
        /**
         * In bytes: 200 × 1024 × 1024. hasFreeSpace compares with a strict greater-than, so a
         * device with exactly this much free space counts as not having enough.
         */
        const val FREE_SPACE_LIMIT = 209715200L //200 мегабайт
    }

    /**
     * These four services are resolved from the application assembly as soon as an instance is
     * created, so they must be registered before construction. The four providers below are lazy
     * and are only resolved on first use.
     */
    private val apiService = BaseApp.getApplication().assembly.getInstance(TasksApiService::class.java)
    private val apiUploadService = BaseApp.getApplication().assembly.getInstance(FileUploadApiService::class.java)
    private val networkStateProvider: NetworkStateProvider = BaseApp.getApplication().assembly.getInstance(NetworkStateProvider::class.java)
    private val favoritesService: FavoritesService = BaseApp.getApplication().assembly.getInstance(FavoritesService::class.java)
    private val stringProvider: TasksStringProvider by lazy { BaseApp.getApplication().assembly.getInstance(TasksStringProvider::class.java) }
    private val userIconProvider: UserIconProvider by lazy { BaseApp.getApplication().assembly.getInstance(UserIconProvider::class.java) }
    private val draftRepository: TaskDraftRepository by lazy { BaseApp.getApplication().assembly.getInstance(TaskDraftRepository::class.java) }
    private val draftFileProvider: TaskDraftFileProvider by lazy { BaseApp.getApplication().assembly.getInstance(TaskDraftFileProvider::class.java) }

    /**
     * The attempt's answers are requested first, and only when attemptId is not null; the task is
     * requested after that. Both calls are sequential, so if the answers call throws, the task is
     * never requested. A null attemptId gives a tree with no prefilled values and no status node.
     */
    suspend fun getTaskById(id: Int, attemptId: Int?): ComponentData {
        val responseAnswer = attemptId?.let { apiService.getAnswersDetails(it).success }
        val task = apiService.getTaskById(id).success
        return mapTaskDtoToComponent(task.task, responseAnswer)
    }

    /**
     * Children are added in a fixed order: id, title, flags, geolocation settings, limit info, the
     * description node, one node per field, then the status node. Answers are matched to fields by
     * id. A field with no matching answer gets null and is shown empty.
     */
    private fun mapTaskDtoToComponent(dto: TaskDto, answersDto: AnswerDetailResponse?): ComponentData {
        val currentAnswer = answersDto?.answer?.fields ?: emptyList()

        return ComponentData {
            +IdComponent(dto.id)
            +TitleComponent(dto.name)
            // Each flag marker is added only when the DTO value converts to true, so a task that
            // is neither favorite nor new carries neither marker.
            if (dto.isFavorite.toBoolean()) +IsFavoriteComponent
            if (dto.isNew.toBoolean()) +IsNewComponent
            +TaskSendingGeolocationComponent(dto.isGeolocationWhenStarting.toBoolean(), dto.isGeolocationWhenSending.toBoolean())
            // The limit type is added only together with the limit marker, with an empty string
            // when the server sends none. The description node adds the same marker again, so it
            // shows up at both levels of the tree.
            if (dto.isAnswersLimitReached.toBoolean()) {
                +IsAnswersLimitReachedComponent
                +TypeStringComponent(dto.answersLimitType.orEmpty())
            }

            // Описание
            +mapTaskDescription(dto)

            +dto.fields?.mapNotNull { fieldDto ->
                val answerDto = currentAnswer.find { it.id == fieldDto.id }
                // mapTaskFieldToComponent never returns null, so mapNotNull keeps every field. A
                // field of an unknown type still gives a node with its id and type.
                mapTaskFieldToComponent(fieldDto, answerDto)
            }

            // Результаты
            +answersDto?.mapTaskStatus()
        }
    }

    /**
     * Builds the block tagged "description". Missing counters fall back to 0. For example,
     * answersCount 3 and answersLimit 10 give ProgressComponent(3f, 10f), while null and null give
     * ProgressComponent(0f, 0f).
     */
    fun mapTaskDescription(dto: TaskDto): ComponentData {
        return ComponentData {
            +TypeStringComponent("description")
            dto.description?.let { +DescriptionComponent(it) }
            // Only when isRating equals exactly 1. The description always shows 0 earned points
            // out of maxPoints; real points appear only in the status node.
            if (dto.isRating == 1) +PointsFromMaxPointsComponent(0, dto.maxPoints ?: 0)
            +dto.image?.let { ImageComponent(it) }
            +ProgressComponent(dto.answersCount?.toFloat() ?: 0f, dto.answersLimit?.toFloat() ?: 0f)

            if (dto.isAnswersLimitReached.toBoolean()) {
                +IsAnswersLimitReachedComponent
            }
        }
    }

    /**
     * Every field node starts with its id, its type string and, when required, the required
     * marker, followed by the components for its type. The local helpers re-check the answer's own
     * type against the type they expect. An answer stored under a different type therefore yields
     * empty values instead of being misread.
     */
    fun mapTaskFieldToComponent(
        fieldDto: TaskFieldDto,
        answerDto: AnswerDetailsFieldDto?
    ): ComponentData = ComponentData {
        // Returns the answer value only when the answer type is "text"; otherwise, or when the
        // value is null, it returns an empty string. For example, an answer of type "number" with
        // value "5" gives "". The number, phone and email helpers below follow the same pattern
        // with their own type string.
        fun mapTextFieldToTextInputComponent(textDto: AnswerDetailsFieldDto): String {
            return textDto.let {
                if (it.type == "text") {
                    it.value
                } else null
            }.orEmpty()
        }

        fun mapNumberFieldToNumberInputComponent(numberDto: AnswerDetailsFieldDto): String {
            return numberDto.let {
                if (it.type == "number") {
                    it.value
                } else null
            }.orEmpty()
        }

        fun mapPhoneFieldToPhoneInputComponent(phoneDto: AnswerDetailsFieldDto): String {
            return phoneDto.let {
                if (it.type == "phone") {
                    it.value
                } else null
            }.orEmpty()
        }

        fun mapEmailInputFieldToEmailInputComponent(emailDto: AnswerDetailsFieldDto): String {
            return emailDto.let {
                if (it.type == "email") {
                    it.value
                } else null
            }.orEmpty()
        }

        // The value is a JSON array of option ids, so "[3,7]" becomes [3, 7]. A null value or a
        // different answer type gives an empty list. Malformed JSON makes Gson throw, and nothing
        // here catches it.
        fun mapDropdownFieldToDropdownInputComponent(dropdownDto: AnswerDetailsFieldDto): List<Int> {
            return dropdownDto.let {
                if (it.type == "dropdown_multiple_choice") {
                    if (it.value != null) {
                        // The anonymous TypeToken subclass keeps the generic type at runtime, so
                        // Gson builds a list of Int rather than a raw list.
                        val type = object : TypeToken<MutableList<Int>>() {}.type
                        GsonFactory
                            .get()
                            .newBuilder()
                            .create()
                            .fromJson(it.value, type)
                    } else {
                        emptyList()
                    }
                } else emptyList()
            }
        }

        // For a "multiple_choice" answer with a value, the parsed ids become the selected options
        // and the answer's text becomes the free "other" text. In every other case the request
        // field has an empty other text and no options.
        fun mapMultiChoiceFieldToMultiChoiceInputComponent(multiChoiceDto: AnswerDetailsFieldDto):
                MultiChoiceInputComponent.RequestField {
            return multiChoiceDto.let {
                if (it.type == "multiple_choice") {
                    if (it.value != null) {
                        val type = object : TypeToken<MutableList<Int>>() {}.type
                        val selectedOptions: MutableList<Int> = GsonFactory
                            .get()
                            .newBuilder()
                            .create()
                            .fromJson(it.value, type)

                        MultiChoiceInputComponent.RequestField(
                            other = multiChoiceDto.text,
                            options = selectedOptions
                        )
                    } else {
                        MultiChoiceInputComponent.RequestField(
                            other = "",
                            options = mutableListOf()
                        )
                    }
                } else {
                    MultiChoiceInputComponent.RequestField(
                        other = "",
                        options = mutableListOf()
                    )
                }
            }
        }

        // Chooses the result by valueMode. "interval" gives (value, valueTo), and "single" gives
        // (value, ""). A null value, any other mode, or an answer of another type gives ("", "").
        fun mapDateTimeFieldToDateTimeInputComponent(dateTimeDto: AnswerDetailsFieldDto):
                DateTimeInputComponent.DateTimeRequestField {
            return dateTimeDto.let {
                if (it.type == "datetime") {
                    when (it.valueMode) {
                        "interval" -> {
                            if (it.value != null) {
                                val valueFrom = it.value
                                val valueTo = it.valueTo

                                DateTimeInputComponent.DateTimeRequestField(valueFrom, valueTo)
                            } else {
                                DateTimeInputComponent.DateTimeRequestField("", "")
                            }
                        }
                        "single" -> {
                            if (it.value != null) {
                                DateTimeInputComponent.DateTimeRequestField(it.value, "")
                            } else {
                                DateTimeInputComponent.DateTimeRequestField("", "")
                            }
                        }
                        else -> DateTimeInputComponent.DateTimeRequestField("", "")
                    }
                } else {
                    DateTimeInputComponent.DateTimeRequestField("", "")
                }
            }
        }

        // Makes one item per stored file URL, with isLoading false because these files are already
        // on the server. Unlike the other helpers, it does not check the answer type.
        fun mapImageFieldToImageInputComponent(imageDto: AnswerDetailsFieldDto):
                List<ImageInputComponent.ImageInputItem> {
            val images = mutableListOf<ImageInputComponent.ImageInputItem>()

            imageDto.files.forEach {
                images += ImageInputComponent.ImageInputItem(it.url, isLoading = false)
            }

            return images
        }

        // Inside with(fieldDto) the DTO's properties are read unqualified. Because this now means
        // the DTO, mapFileField must receive the node under construction as this@ComponentData.
        with(fieldDto) {
            +IdComponent(id)
            +TypeStringComponent(type.orEmpty())
            // Only the value 1 marks a field required; the same test is also passed to each label.
            if (isRequired == 1) +IsNecessarilyComponent
            // Input fields read their earlier answer twice. The input component gets null when
            // there is no answer, while UserInputComponent gets an empty string. Title and
            // description fields carry no input. An unknown type adds nothing beyond the id, type
            // and required marker.
            when (type) {
                "title" -> {
                    +TitleComponent(title.orEmpty())
                }
                "description" -> {
                    +DescriptionComponent(description.orEmpty())
                }
                "text" -> {
                    +LabelComponent(label.orEmpty(), isRequired == 1)
                    +TextInputComponent(
                        name = placeholder.orEmpty(),
                        requestField = TextInputComponent.RequestField(
                            fieldId = id,
                            mask = mask,
                            maskExample = placeholderExample.orEmpty(),
                            eventName = TasksEvent.ValidateField.toString()
                        ),
                        value = answerDto?.let { mapTextFieldToTextInputComponent(it) }
                    )
                    +UserInputComponent(answerDto?.let { mapTextFieldToTextInputComponent(it) }.orEmpty())
                }
                "number" -> {
                    +LabelComponent(label.orEmpty(), isRequired == 1)
                    +NumberInputComponent(
                        name = placeholder.orEmpty(),
                        requestField = NumberInputComponent.RequestField(
                            fieldId = id,
                            eventName = TasksEvent.ValidateField.toString()
                        ),
                        value = answerDto?.let { mapNumberFieldToNumberInputComponent(it) }
                    )
                    +UserInputComponent(answerDto?.let { mapNumberFieldToNumberInputComponent(it) }.orEmpty())
                }
                "phone" -> {
                    +LabelComponent(label.orEmpty(), isRequired == 1)
                    +PhoneInputComponent(
                        requestField = PhoneInputComponent.PhoneRequestField(
                            fieldId = id,
                            eventName = TasksEvent.ValidateField.toString()
                        ),
                        format = placeholderExample,
                        value = answerDto?.let { mapPhoneFieldToPhoneInputComponent(it) }
                    )
                    +UserInputComponent(answerDto?.let { mapPhoneFieldToPhoneInputComponent(it) }.orEmpty())
                }
                "email" -> {
                    +LabelComponent(label.orEmpty(), isRequired == 1)
                    +EmailInputComponent(
                        requestField = EmailInputComponent.EmailRequestField(
                            fieldId = id,
                            eventName = TasksEvent.ValidateField.toString()
                        ),
                        format = placeholderExample,
                        value = answerDto?.let { mapEmailInputFieldToEmailInputComponent(it) }
                    )
                    +UserInputComponent(answerDto?.let { mapEmailInputFieldToEmailInputComponent(it) }.orEmpty())
                }
                "dropdown_multiple_choice" -> {
                    +LabelComponent(label.orEmpty(), isRequired == 1)
                    +DropdownInputComponent(
                        allowOther = allowOther == 1,
                        selectionLimit = selectionLimit,
                        options = options?.map { DropdownInputComponent.DropdownItem(it.id, it.label.orEmpty()) },
                        value = answerDto?.let { mapDropdownFieldToDropdownInputComponent(it) }
                    )
                    // Any selection limit other than 1 counts as multiple choice. For example, a
                    // limit of 3 adds this marker and gives the options the checkbox type, while 1
                    // gives the radio type. Chosen dropdown options are marked with
                    // IsSelectedComponent, and multiple-choice options with IsCheckedComponent.
                    if (selectionLimit != 1) +IsMultipleChoiceComponent
                    +mapOptions(options, answerDto?.let { mapDropdownFieldToDropdownInputComponent(it) }, selectionLimit != 1, IsSelectedComponent)
                }
                "multiple_choice" -> {
                    +LabelComponent(label.orEmpty(), isRequired == 1)
                    +MultiChoiceInputComponent(
                        allowOther = allowOther == 1,
                        options = options?.map { MultiChoiceInputComponent.MultiChoiceItem(it.id, it.label.orEmpty()) },
                        selectionLimit = selectionLimit,
                        detailsRequired = otherText == 1,
                        detailsLabel = otherTextLabel,
                        value = answerDto?.let { mapMultiChoiceFieldToMultiChoiceInputComponent(it) }
                    )
                    // Parsed again so the comment and option children use the same options and
                    // other text as the value passed above.
                    val chosen = answerDto?.let { mapMultiChoiceFieldToMultiChoiceInputComponent(it) }
                    if (selectionLimit != 1) +IsMultipleChoiceComponent
                    // Only the value 1 allows commenting. The earlier other text is added as a
                    // comment only when it is not empty, so a blank answer adds no
                    // CommentComponent.
                    if (allowOther == 1) +IsAllowCommentingComponent
                    chosen?.other?.takeIf { it.isNotEmpty() }?.let { +CommentComponent(it) }
                    +mapOptions(options, chosen?.options, selectionLimit != 1, IsCheckedComponent)
                }
                "datetime" -> {
                    +LabelComponent(label.orEmpty(), isRequired == 1)
                    +DateTimeInputComponent(
                        description = description,
                        format = format,
                        isInterval = interval == 1,
                        value = answerDto?.let { detailsAnswer -> mapDateTimeFieldToDateTimeInputComponent(detailsAnswer) }
                    )
                    +UserInputComponent(answerDto?.takeIf { it.type == "datetime" }?.value.orEmpty())
                }
                "image" -> {
                    +LabelComponent(label.orEmpty(), isRequired == 1)
                    +PhotoInputComponent(
                        description = description,
                        value = answerDto?.let { mapImageFieldToImageInputComponent(it) }
                    )
                    // Adds to the same field node, placing a second title (the label) and the
                    // description after the photo input.
                    mapFileField(this@ComponentData, fieldDto, answerDto)
                }
                "file" -> {
                    +LabelComponent(label.orEmpty(), isRequired == 1)
                    +DocumentInputComponent(
                        description = description,
                        value = answerDto?.let { mapImageFieldToImageInputComponent(it) }
                    )
                    // Same as for photos: the document field gets its titles, the sent file and
                    // the camera and geolocation flags in the same node.
                    mapFileField(this@ComponentData, fieldDto, answerDto)
                }
                else -> {
                }
            }
        }
    }

    /** The options of a choice field; chosen ones carry [chosenMark], all a checkbox (1) or radio (2) type. */
    private fun mapOptions(options: List<TaskFieldDto.OptionDto>?, chosen: List<Int>?, isMultiple: Boolean, chosenMark: Component) =
        options?.map { option ->
            ComponentData {
                +IdComponent(option.id)
                +TitleComponent(option.label.orEmpty())
                +TypeIdComponent(if (isMultiple) 1 else 2)
                // Option ids are compared with the answer ids; a null chosen list marks nothing.
                if (chosen?.contains(option.id) == true) +chosenMark
            }
        }

    /** A file or photo field: its titles, the sent file (already on the server) and the photo flags. */
    private fun mapFileField(data: ComponentData, dto: TaskFieldDto, answerDto: AnswerDetailsFieldDto?) = with(data) {
        +TitleComponent(dto.label.orEmpty())
        +DescriptionComponent(dto.description)
        // Only the first file of the answer is used, and only when the answer type equals the
        // field type; otherwise the URL is empty. For example, a URL ending in "docs/report.pdf"
        // gives the file name "report.pdf".
        val url = answerDto?.takeIf { it.type == dto.type }?.files?.firstOrNull()?.url.orEmpty()
        +UserInputComponent(url)
        // The file and uploaded markers are added only when a URL exists. The uploaded marker also
        // needs a non-null answer value.
        if (url.isNotEmpty()) {
            +IsFileComponent(url.substringAfterLast("/"), null)
            +answerDto?.value?.let { IsFileUploaded(it) }
        }
        // Each flag is added only when its DTO value equals exactly 1.
        if (dto.isCameraOnly == 1) +IsCameraOnlyComponent
        if (dto.isCompileGeolocation == 1) +IsCompileGeolocationComponent
    }

    /**
     * Builds the node tagged "status". Server statuses map to indicator names: "refinement" is
     * shown as "rejected" and any unlisted status as "none". Earned points fall back to 0 when
     * missing. At most one reviewer comment list is added, chosen in this order: deleted reviewer,
     * then named reviewer, then reviewer type.
     */
    private fun AnswerDetailResponse.mapTaskStatus(): ComponentData {
        return ComponentData {
            +TypeStringComponent("status")

            +TitleComponent(answer.task.name.orEmpty())
            +IndicatorComponent(
                when (answer.status) {
                    "failed" -> "failed"
                    "completed" -> "completed"
                    "refinement" -> "rejected"
                    "checking" -> "checking"
                    else -> "none"
                }
            )
            // Points appear only for rated tasks, as answerPoints out of maxPoints with 0 for
            // either when missing.
            if (answer.task.isRating == 1) {
                +PointsFromMaxPointsComponent(answer.answerPoints ?: 0, answer.task.maxPoints ?: 0)
            }

            // The deleted, admin and integration mappers receive the interactor, while the
            // named-reviewer mapper receives this response. When there is no reviewer, no comment
            // list is added.
            answer.reviewer?.let { reviewer ->
                if (reviewer.isDeleted.toBoolean()) {
                    +CommentsListComponent(listOf(
                        ComponentData {
                            +mapTaskStatusDeletedReviewer(this@TaskProcessInteractor)
                        }
                    ))
                } else {
                    // A null or empty name falls through to the check by reviewer type.
                    if (!reviewer.name.isNullOrEmpty()) {
                        +CommentsListComponent(listOf(
                            ComponentData {
                                +mapTaskStatusReviewerName(this@mapTaskStatus)
                            }
                        ))
                    } else {
                        // A reviewer type other than "admin" or "integration" adds no comment
                        // list.
                        when (reviewer.type) {
                            "admin" -> {
                                +CommentsListComponent(listOf(
                                    ComponentData {
                                        +mapTaskStatusAdminReviewer(this@TaskProcessInteractor)
                                    }
                                ))
                            }
                            "integration" -> {
                                +CommentsListComponent(listOf(
                                    ComponentData {
                                        +mapTaskStatusIntegrationReviewer(this@TaskProcessInteractor)
                                    }
                                ))
                            }
                        }
                    }
                }
            }

            // The review date is shown only when it is positive, so 0 counts as not yet reviewed.
            // It is formatted by the string provider.
            if (answer.reviewDate > 0) {
                +DescriptionComponent(stringProvider.getDateWithTimeFirst(answer.reviewDate))
            }
            // Null and empty comments are both skipped.
            answer.comment?.takeIf { it.isNotEmpty() }?.let {
                +CommentComponent(it)
            }
        }
    }

    /**
     * Passes the value to the server and returns its reply unchanged; nothing here reads the
     * result.
     */
    suspend fun isFieldValid(taskId: Int, fieldId: Int, value: String):
            BaseElberexBean<Int, Any> = apiService.validateField(taskId, fieldId, value)

    /**
     * Forwards the answers with the attempt id, which can be null, and the time and location part,
     * returning the server reply as is.
     */
    suspend fun sendAnswers(
        id: Int,
        attemptId: Int?,
        fields: Map<Int, Answer>,
        timeAndLocationRequestPart: TimeAndLocationRequestPart
    ): BaseElberexBean<TaskResponseDto, List<Int>> = apiService.sendAnswers(
        id, attemptId, fields, timeAndLocationRequestPart
    )

    /**
     * When offline the call is skipped silently, and nothing here retries it later.
     */
    suspend fun clearIsNew(id: Int) {
        if (isOnline()) {
            apiService.clearIsNew(id)
        }
    }

    /**
     * The annotation declares the exception for Java callers. The listener is handed to the upload
     * service to report progress.
     */
    @Throws(UnknownHostException::class)
    suspend fun fileUpload(
        id: Int,
        filePath: String,
        listener: UploadProgressRequestBody.ProgressListener
    ): BaseElberexBean<FileUploadResponse, Any> = apiUploadService.uploadFile(id, filePath, listener)


    /**
     * A null id is sent as 0 and a null name as an empty string.
     */
    suspend fun setFavorite(
        id: Int?,
        name: String?,
        image: Image?,
        isFavorite: Boolean
    ) {
        favoritesService.updateFavorite(
            taskFavorite(
                id ?: 0,
                name.orEmpty(),
                image,
                isFavorite
            )
        )
    }

    /**
     * Asks the server for its time and returns the reply unchanged.
     */
    suspend fun getTimeInMillis(): BaseElberexBean<TimeResponse, Any> = apiService.getTimeInMillis()

    /**
     * Reports the network state at the moment of the call; nothing is cached.
     */
    fun isOnline(): Boolean = networkStateProvider.isConnected()

    // region [DRAFT]

    /**
     * Сохранить черновик
     */
    suspend fun saveDraft(
        taskId: Int,
        taskTitle: String,
        latitude: Double = 0.0,
        longitude: Double = 0.0,
        startTime: Long = 0
    ): DraftModel? {
        // Looks up the task's current draft so its id is passed to the save, or null when the task
        // has none yet. Coordinates and start time default to 0.
        val draft = draftRepository.getDraft(taskId)
        val draftId = draft?.draftId
        // The save time is always the device clock at this call, never a value from the caller.
        val currentTime = System.currentTimeMillis()

        draftRepository.saveDraft(draftId, taskId, taskTitle, currentTime, latitude, longitude, startTime)
        // Reads the draft again after saving and returns that stored copy, which can be null.
        return draftRepository.getDraft(taskId)
    }

    /**
     * Получить сохраненные поля черновика
     */
    suspend fun getDraftFields(draftId: Int): List<AnswerDraftModel> {
        // Returns the stored answer rows of the draft as the repository provides them.
        return draftRepository.getAnswersDraftList(draftId)
    }

    /**
     * Сохранить поле черновика
     */
    @Throws(Exception::class)
    suspend fun saveDraftField(
        draftId: Int,
        answerId: Int,
        type: String,
        value: String,
        options: List<Int> = listOf(),
        comment: String = ""
    ) {
        // An empty value with no options deletes the stored answer instead of saving it. For
        // example, clearing a text field removes its draft row. A comment alone does not keep the
        // row, because the comment is not part of this check.
        if (value.isEmpty() && options.isEmpty()) {
            draftRepository.deleteDraftAnswer(draftId, answerId)
            return
        }

        // The type is mapped before it is written to the repository.
        val dbType = convertDtoTypeToDbType(type)
        draftRepository.saveField(draftId, answerId, dbType, value, options, comment)
    }

    /**
     * Each listed type maps to the same string and any other type is passed through, so the result
     * always equals the input.
     */
    private fun convertDtoTypeToDbType(type: String): String {
        return when (type) {
            "text" -> "text"
            "number" -> "number"
            "phone" -> "phone"
            "email" -> "email"
            "multiple_choice" -> "multiple_choice"
            "dropdown_multiple_choice" -> "dropdown_multiple_choice"
            "image" -> "image"
            "file" -> "file"
            "datetime" -> "datetime"
            else -> type
        }
    }

    /**
     * Mirrors the mapping above; it also always returns its input unchanged.
     */
    private fun convertDbTypeToDtoType(type: String): String {
        return when (type) {
            "text" -> "text"
            "number" -> "number"
            "phone" -> "phone"
            "email" -> "email"
            "multiple_choice" -> "multiple_choice"
            "dropdown_multiple_choice" -> "dropdown_multiple_choice"
            "image" -> "image"
            "file" -> "file"
            "datetime" -> "datetime"
            else -> type
        }
    }

    /**
     * Удалить черновик
     */
    suspend fun deleteDraft(draftId: Int) {
        // Database records are removed before the files. If the first call throws, the draft's
        // files stay on disk.
        draftRepository.deleteDraft(draftId)
        draftFileProvider.deleteDraftAllFiles(draftId)
    }

    /**
     * Получить черновик
     */
    suspend fun getDraft(taskId: Int): DraftModel? {
        // Returns the draft stored for the task, or null when none exists.
        return draftRepository.getDraft(taskId)
    }

    /**
     * Сохранить черновик файлов
     *
     * @param draftId Id черновика
     * @param answerId Id ответа
     * @param path Путь к файлу
     * @param name Имя файла
     * @param size Размер файла
     */
    @Throws(IOException::class)
    suspend fun saveDraftFile(
        draftId: Int,
        answerId: Int,
        path: String,
        name: String,
        size: Long
    ) = draftFileProvider.saveDraftFile(draftId, answerId, path, name, size)

    /**
     * Получить размер файла
     */
    fun getFileSize(filePath: String) = draftFileProvider.getFileSize(filePath)

    /**
     * Достаточно ли свободного места на устройстве
     *
     * @return true — если свободного места хватает, false — если свободного места меньше 200 мегабайт
     */
    fun hasFreeSpace() = draftFileProvider.getFreeSpace() > FREE_SPACE_LIMIT

    // endregion
}
