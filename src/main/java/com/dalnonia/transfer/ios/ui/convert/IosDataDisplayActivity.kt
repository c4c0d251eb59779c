/*
 * Shows the size and item count of each media category found for the chosen transfer app, lets the
 * user pick which categories to convert, and then starts the conversion. Setup runs in a fixed
 * order: onCreate builds the views, bindViewModel registers observers on QueryIosVM and calls
 * queryDB, and the typeSizes result fills sizeMap and enables the start button. A start click
 * passes a subscription gate: the cached subscribed state, then a premium lookup, then the
 * subscription screen, whose OK result rechecks premium. startConvert sends the summed size of the
 * selected categories to checkFreeSize, and the answer comes back through the requiredSize
 * observer into startTransfer. That method either opens ConvertActivity or shows a
 * not-enough-space dialog.
 */
package com.dalnonia.transfer.ios.ui.convert

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider

import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.ICareFoneApp
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.ios.vm.QueryIosVM
import com.dalnonia.transfer.subs.SubscribeIosActivity
import com.dalnonia.transfer.subs.vm.SubscriptionStateViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.DialogHelper
import unnamed.LogReporter
import unnamed.PlatformType
import unnamed.PremiumStatusRepository
import unnamed.TimeFormatter
import unnamed.WhatsAppStorageHelper

/**
 * The activity is its own click listener, so the single onClick method handles both the start
 * button and all seven category rows.
 */
class IosDataDisplayActivity : BaseMenuActivity(), View.OnClickListener {

    /**
     * The button stays disabled until the typeSizes observer has stored sizeMap.
     */
    private lateinit var startBtn: Button

    /**
     * Each row's isSelected flag is the only place a category's selection is stored; several
     * methods below read these flags directly.
     */
    private lateinit var gifBtn: RelativeLayout
    private lateinit var audioBtn: RelativeLayout
    private lateinit var docBtn: RelativeLayout
    private lateinit var picBtn: RelativeLayout
    private lateinit var stickerBtn: RelativeLayout
    private lateinit var videoBtn: RelativeLayout
    private lateinit var notesBtn: RelativeLayout

    /**
     * The seven category labels are set by observers; textSize is set once at the end of
     * bindViewModel from the storage helper.
     */
    private lateinit var gifSize: TextView
    private lateinit var audioSize: TextView
    private lateinit var docSize: TextView
    private lateinit var picSize: TextView
    private lateinit var stickerSize: TextView
    private lateinit var videoSize: TextView
    private lateinit var noteSize: TextView
    private lateinit var textSize: TextView

    private lateinit var textCount: TextView
    private lateinit var gifCount: TextView
    private lateinit var audioCount: TextView
    private lateinit var docCount: TextView
    private lateinit var picCount: TextView
    private lateinit var stickerCount: TextView
    private lateinit var videoCount: TextView
    /**
     * Shows the view model's noteCount.
     */
    private lateinit var voiceCount: TextView

    private lateinit var viewModel: QueryIosVM

    /**
     * Per-category byte totals, keyed "gif", "audio", "doc", "pic", "sti", "video" and "note";
     * this is null until typeSizes is delivered.
     */
    private var sizeMap: Map<String, Long>? = null

    /**
     * Shows the same back-step dialog that onKeyDown shows for the back key.
     */
    override fun onBackAction() {
        DialogHelper.showBackStepDialog(this)
    }

    /**
     * The view model comes from the application's provider rather than this activity's, so its
     * state is not tied to this screen.
     */
    @get:JvmName("subscriptionStateViewModel")
    private val subscriptionViewModel: SubscriptionStateViewModel by lazy {
        ICareFoneApp.getInstance()!!.createViewModelProvider()[SubscriptionStateViewModel::class.java]
    }

    /**
     * This is registered as a field so that it exists before the activity starts. Only RESULT_OK
     * matters: premium is then rechecked off the main thread, and conversion starts only if it is
     * true. Any other result does nothing.
     */
    private val subscriptionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            lifecycleScope.launch(Dispatchers.Default) {
                if (PremiumStatusRepository.getInstance().isPremium(this@IosDataDisplayActivity)) {
                    withContext(Dispatchers.Main) {
                        startConvert()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.step_choose_text)
        setLayoutWithTitle(R.layout.activity_ios_data_display, true, title)
        // initViews must run first, because the observers registered in bindViewModel write into
        // these lateinit views.
        initViews()
        bindViewModel()
        Analytics.logFunctionEvent(this, PlatformType.iOS, "Media_View", "")
    }

    /**
     * Both tip texts include the transfer app name. Every category row starts selected, so by
     * default nothing is excluded.
     */
    private fun initViews() {
        val appName = AppPrefs.getLazyInstance().getTransferApp(this)
        startBtn = findViewById(R.id.btn_display_start)
        startBtn.setOnClickListener(this)
        startBtn.isEnabled = false

        val tvTip1 = findViewById<TextView>(R.id.tv_attention1)
        tvTip1.text = getString(R.string.transfer_attention1, appName, appName)

        val tvTip2 = findViewById<TextView>(R.id.tv_attention2)
        tvTip2.text = getString(R.string.transfer_attention3, appName)

        gifBtn = findViewById(R.id.rl_ios_select_gif)
        gifBtn.isSelected = true
        gifBtn.setOnClickListener(this)

        audioBtn = findViewById(R.id.rl_ios_select_audio)
        audioBtn.isSelected = true
        audioBtn.setOnClickListener(this)

        docBtn = findViewById(R.id.rl_ios_select_doc)
        docBtn.isSelected = true
        docBtn.setOnClickListener(this)

        picBtn = findViewById(R.id.rl_ios_select_pic)
        picBtn.isSelected = true
        picBtn.setOnClickListener(this)

        stickerBtn = findViewById(R.id.rl_ios_select_sticker)
        stickerBtn.isSelected = true
        stickerBtn.setOnClickListener(this)

        videoBtn = findViewById(R.id.rl_ios_select_video)
        videoBtn.isSelected = true
        videoBtn.setOnClickListener(this)

        notesBtn = findViewById(R.id.rl_ios_select_notes)
        notesBtn.isSelected = true
        notesBtn.setOnClickListener(this)

        gifSize = findViewById(R.id.tv_ios_display_gif_size)
        audioSize = findViewById(R.id.tv_ios_display_audio_size)
        docSize = findViewById(R.id.tv_ios_display_doc_size)
        picSize = findViewById(R.id.tv_ios_display_pic_size)
        stickerSize = findViewById(R.id.tv_ios_display_sticker_size)
        videoSize = findViewById(R.id.tv_ios_display_video_size)
        noteSize = findViewById(R.id.tv_ios_display_notes_size)
        textSize = findViewById(R.id.tv_ios_display_text_size)

        textCount = findViewById(R.id.tv_text_num)
        gifCount = findViewById(R.id.tv_gif_num)
        audioCount = findViewById(R.id.tv_audio_num)
        docCount = findViewById(R.id.tv_doc_num)
        picCount = findViewById(R.id.tv_photo_num)
        stickerCount = findViewById(R.id.tv_sticker_num)
        videoCount = findViewById(R.id.tv_video_num)
        voiceCount = findViewById(R.id.tv_voice_num)
    }

    /**
     * Copies the rows into featureFlagA through featureFlagG, in the order gif, audio, doc, pic,
     * sticker, video, notes. It also reports one log line for each unselected row. It runs only
     * just before ConvertActivity is launched.
     */
    private fun saveSelectedTypes() {
        val prefs = AppPrefs.getLazyInstance()
        prefs.featureFlagA = gifBtn.isSelected
        prefs.featureFlagB = audioBtn.isSelected
        prefs.featureFlagC = docBtn.isSelected
        prefs.featureFlagD = picBtn.isSelected
        prefs.featureFlagE = stickerBtn.isSelected
        prefs.featureFlagF = videoBtn.isSelected
        prefs.featureFlagG = notesBtn.isSelected

        if (!gifBtn.isSelected) LogReporter.submitIosLog("git not select")
        if (!audioBtn.isSelected) LogReporter.submitIosLog("audio not select")
        if (!docBtn.isSelected) LogReporter.submitIosLog("doc not select")
        if (!picBtn.isSelected) LogReporter.submitIosLog("picture not select")
        if (!stickerBtn.isSelected) LogReporter.submitIosLog("sticker not select")
        if (!videoBtn.isSelected) LogReporter.submitIosLog("video not select")
        if (!notesBtn.isSelected) LogReporter.submitIosLog("voice not select")
    }

    /**
     * Receives the value from the requiredSize observer. Zero means there is enough space to
     * proceed; any other value is passed to the not-enough-space dialog. If any row is deselected,
     * a confirmation dialog comes first. "Yes" then takes the same zero or non-zero branch, and
     * "no" only closes the dialog.
     */
    private fun startTransfer(requiredSize: Long) {
        if (isAllSelected()) {
            if (requiredSize == 0L) {
                saveSelectedTypes()
                launchActivity(ConvertActivity::class.java)
            } else {
                DialogHelper.showFreeSizeNotEnoughDialog(this, requiredSize)
                Analytics.logFunctionEvent(this, PlatformType.iOS, "Media_NoMemory", "")
            }
        } else {
            val view = View.inflate(this, R.layout.dialog_uncheck_tips, null)
            val builder = BaseDialog.Builder(this)
            val dialog = builder.setView(view).build()

            val noButton = view.findViewById<TextView>(R.id.btn_ios_check_attach_no)
            noButton.setOnClickListener {
                dialog.dismiss()
            }
            val yesButton = view.findViewById<TextView>(R.id.btn_ios_check_attach_yes)
            yesButton.setOnClickListener {
                dialog.dismiss()
                if (requiredSize == 0L) {
                    saveSelectedTypes()
                    launchActivity(ConvertActivity::class.java)
                } else {
                    DialogHelper.showFreeSizeNotEnoughDialog(this, requiredSize)
                    Analytics.logFunctionEvent(this, PlatformType.iOS, "Media_NoMemory", "")
                }
            }
            dialog.showDialog()
        }

        // Each selected type adds its digit (1-7); "8" is always appended
        val selectData = StringBuilder()
        // For example, with only gif and video selected the result is "168"; with all seven
        // selected it is "12345678".
        if (gifBtn.isSelected) selectData.append("1")
        if (audioBtn.isSelected) selectData.append("2")
        if (docBtn.isSelected) selectData.append("3")
        if (picBtn.isSelected) selectData.append("4")
        if (stickerBtn.isSelected) selectData.append("5")
        if (videoBtn.isSelected) selectData.append("6")
        if (notesBtn.isSelected) selectData.append("7")
        selectData.append("8")

        Analytics.logFunctionEvent(
            this,
            PlatformType.iOS,
            "Media_Select",
            selectData.toString()
        )
    }

    /**
     * The loading indicator stays up until the requiredSize observer calls dismissDialog. The
     * free-space answer arrives asynchronously through that observer, not as a return value.
     */
    private fun startConvert() {
        showLoading()
        val requiredSize = getSelectedTotalSize()
        viewModel.checkFreeSize(this, requiredSize)
        val selet = ""
        Analytics.logFunctionEvent(this, PlatformType.iOS, "Media_Click", selet)
    }

    /**
     * Returns 0 when sizes are not loaded yet. Each selected key must exist in the map, or the
     * non-null assertion throws. For example, with gif at 1000 and video at 5000 and only those
     * selected, the result is 6000.
     */
    private fun getSelectedTotalSize(): Long {
        val sizes = sizeMap ?: return 0

        var total = 0L
        if (gifBtn.isSelected) total += sizes["gif"]!!
        if (audioBtn.isSelected) total += sizes["audio"]!!
        if (docBtn.isSelected) total += sizes["doc"]!!
        if (picBtn.isSelected) total += sizes["pic"]!!
        if (stickerBtn.isSelected) total += sizes["sti"]!!
        if (videoBtn.isSelected) total += sizes["video"]!!
        if (notesBtn.isSelected) total += sizes["note"]!!

        return total
    }

    /**
     * Calls super first and only then logs the event.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Analytics.logFunctionEvent(this, PlatformType.iOS, "Media_BackDialogue", "")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_display_start -> {
                // A subscribed state skips the premium check. Any other value goes through
                // checkSubscription, which may open the subscription screen.
                val isSubscribed = getSubscriptionViewModel().subscribedState.value
                if (isSubscribed == true) {
                    startConvert()
                } else {
                    checkSubscription()
                }
            }

            R.id.rl_ios_select_gif,
            R.id.rl_ios_select_audio,
            R.id.rl_ios_select_doc,
            R.id.rl_ios_select_pic,
            R.id.rl_ios_select_sticker,
            R.id.rl_ios_select_video,
            R.id.rl_ios_select_notes -> {
                // Flips the row's selection; a null view counts as unselected and stays null-safe.
                v?.isSelected = !(v?.isSelected ?: false)
            }
        }
    }

    /**
     * True only when all seven rows are selected; a single cleared row triggers the confirmation
     * dialog in startTransfer.
     */
    private fun isAllSelected(): Boolean {
        return gifBtn.isSelected
                && audioBtn.isSelected
                && docBtn.isSelected
                && picBtn.isSelected
                && stickerBtn.isSelected
                && videoBtn.isSelected
                && notesBtn.isSelected
    }

    /**
     * Returning true consumes the back key, so the default back handling in super.onKeyDown is
     * skipped and only the dialog appears.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogHelper.showBackStepDialog(this)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The premium lookup runs on Dispatchers.Default, and each UI action switches back to Main.
     * Non-premium users are sent to the subscription screen with an empty map, and its outcome
     * returns through subscriptionLauncher.
     */
    private fun checkSubscription() {
        lifecycleScope.launch(Dispatchers.Default) {
            val isPremium = PremiumStatusRepository.getInstance().isPremium(this@IosDataDisplayActivity)
            if (isPremium) {
                withContext(Dispatchers.Main) {
                    startConvert()
                }
            } else {
                withContext(Dispatchers.Main) {
                    SubscribeIosActivity.start(
                        this@IosDataDisplayActivity,
                        subscriptionLauncher,
                        LinkedHashMap()
                    )
                }
            }
        }
    }

    private fun getSubscriptionViewModel(): SubscriptionStateViewModel {
        return subscriptionViewModel
    }

    /**
     * Each size label is formatted with formatSizeBinary. The non-null assertions mean a null size
     * posted by the view model would throw inside the observer.
     */
    private fun bindViewModel() {
        viewModel = ViewModelProvider(this).get(QueryIosVM::class.java)
        viewModel.gifSize.observe(this) { gifSize.text = TimeFormatter.formatSizeBinary(it!!) }
        viewModel.audioSize
            .observe(this) { audioSize.text = TimeFormatter.formatSizeBinary(it!!) }
        viewModel.docSize.observe(this) { docSize.text = TimeFormatter.formatSizeBinary(it!!) }
        viewModel.picSize.observe(this) { picSize.text = TimeFormatter.formatSizeBinary(it!!) }
        viewModel.stickerSize
            .observe(this) { stickerSize.text = TimeFormatter.formatSizeBinary(it!!) }
        viewModel.videoSize
            .observe(this) { videoSize.text = TimeFormatter.formatSizeBinary(it!!) }
        viewModel.noteSize.observe(this) { noteSize.text = TimeFormatter.formatSizeBinary(it!!) }
        // This is the only place the start button is enabled, so a start click always has sizeMap
        // set unless typeSizes posts null.
        viewModel.typeSizes.observe(this) { typeSizes ->
            sizeMap = typeSizes
            startBtn.isEnabled = true
        }
        viewModel.messageCount.observe(this) { textCount.text = it.toString() }
        viewModel.gifCount.observe(this) { gifCount.text = it.toString() }
        viewModel.docCount.observe(this) { docCount.text = it.toString() }
        viewModel.picCount.observe(this) { picCount.text = it.toString() }
        viewModel.stickerCount.observe(this) { stickerCount.text = it.toString() }
        viewModel.videoCount.observe(this) { videoCount.text = it.toString() }
        viewModel.audioCount.observe(this) { audioCount.text = it.toString() }
        viewModel.noteCount.observe(this) { voiceCount.text = it.toString() }
        // This is the reply to checkFreeSize from startConvert: it hides the loading dialog and
        // then hands the required size to startTransfer.
        viewModel.requiredSize.observe(this) {
            dismissDialog()
            startTransfer(it!!)
        }
        // Only -1 is acted on, by showing a notice that the database does not exist; all other
        // values are ignored.
        viewModel.dbState.observe(this) {
            if (it == -1) {
                DialogHelper.showNoticeDialog(
                    this,
                    getString(R.string.select_db_not_exists)
                )
            }
        }
        // This is called after every observer is registered, and it fills the LiveData values
        // observed above.
        viewModel.queryDB(this)

        val prefs = AppPrefs.getLazyInstance()
        // The message text size is read directly on the main thread from the storage helper. A
        // missing transfer app name becomes an empty string.
        val ms = prefs.getTransferApp(this)
        textSize.text = TimeFormatter.formatSizeBinary(
            WhatsAppStorageHelper.getMessageStoreSize(ms.orEmpty())
        )
    }
}
