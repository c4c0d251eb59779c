/*
 * Shows the size of each data category in the chosen merge source, lets the user tick or untick
 * categories, and checks free space before opening MergeConvertActivity. onCreate binds the views
 * first, with every category row selected and the start button disabled. It then subscribes to
 * MergeQueryVM's LiveData and calls queryDB. The size values fill the text views, and the arrival
 * of sizeMap enables start. A start click sends the sum of the selected sizes to checkFreeSize,
 * and the requiredSize reply goes to confirmStart, which saves the choices and moves on only when
 * that reply is 0.
 */
package com.dalnonia.transfer.merge.ui.decrypt

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.merge.ui.convert.MergeConvertActivity
import com.dalnonia.transfer.merge.vm.MergeQueryVM
import unnamed.AppPrefs
import unnamed.DialogHelper
import unnamed.FormatUtils2
import unnamed.LogReporter
import unnamed.WhatsAppStorageHelper

class MergeDataDisplayActivity : BaseMenuActivity(), View.OnClickListener {
    lateinit var startBtn: Button
    lateinit var rlGif: RelativeLayout
    lateinit var rlAudio: RelativeLayout
    lateinit var rlDoc: RelativeLayout
    lateinit var rlPic: RelativeLayout
    lateinit var rlSticker: RelativeLayout
    lateinit var rlVideo: RelativeLayout
    lateinit var rlNote: RelativeLayout
    lateinit var tvGifSize: TextView
    lateinit var tvAudioSize: TextView
    lateinit var tvDocSize: TextView
    lateinit var tvPicSize: TextView
    lateinit var tvStickerSize: TextView
    lateinit var tvVideoSize: TextView
    lateinit var tvNoteSize: TextView
    lateinit var tvTextSize: TextView
    /**
     * Set in observeViewModel; onClick reaches it through a safe call, so a click before it is set
     * does nothing.
     */
    var queryViewModel: MergeQueryVM? = null
    /**
     * Stays null until the view model publishes its map; the start button stays disabled until
     * then, so computeSelectedSize's null branch returning 0 is not reached through the button.
     */
    var sizeMap: Map<String, Long>? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setLayoutWithTitle(layoutId = R.layout.act_merge_data_display, isShowMenu = true, title = getString(R.string.step_choose_text))
        // bindViews must run first: observeViewModel writes tvTextSize synchronously and the
        // observers write the other lateinit views, so the reverse order throws
        // UninitializedPropertyAccessException.
        bindViews()
        observeViewModel()
    }

    fun observeViewModel() {
        queryViewModel = ViewModelProvider(this).get(MergeQueryVM::class.java)
        queryViewModel?.run {
            gifSize?.observe(this@MergeDataDisplayActivity) {
                // The !! throws if the view model ever posts a null size; the same holds for every
                // size observer below.
                tvGifSize.text = FormatUtils2.formatSizeBinary(it!!)
            }
            audioSize?.observe(this@MergeDataDisplayActivity) {
                tvAudioSize.text = FormatUtils2.formatSizeBinary(it!!)
            }
            docSize?.observe(this@MergeDataDisplayActivity) {
                tvDocSize.text = FormatUtils2.formatSizeBinary(it!!)
            }
            picSize?.observe(this@MergeDataDisplayActivity) {
                tvPicSize.text = FormatUtils2.formatSizeBinary(it!!)
            }
            stickerSize?.observe(this@MergeDataDisplayActivity) {
                tvStickerSize.text = FormatUtils2.formatSizeBinary(it!!)
            }
            videoSize?.observe(this@MergeDataDisplayActivity) {
                tvVideoSize.text = FormatUtils2.formatSizeBinary(it!!)
            }
            noteSize?.observe(this@MergeDataDisplayActivity){
                tvNoteSize.text = FormatUtils2.formatSizeBinary(it!!)
            }
            // Copies the view model's map into the activity's own sizeMap field, which the
            // qualified this distinguishes from the view model property of the same name.
            sizeMap?.observe(this@MergeDataDisplayActivity) {
                this@MergeDataDisplayActivity.sizeMap = it
                startBtn.isEnabled = true
            }
            // Reply to checkFreeSize: closes the loading shown in onClick, then hands the value to
            // confirmStart.
            requiredSize?.observe(this@MergeDataDisplayActivity) {
                dismissDialog()
                confirmStart(it!!)
            }
            dbStatus?.observe(this@MergeDataDisplayActivity) {
                // Only -1 reacts, with a notice that the selected database does not exist; any
                // other status is ignored.
                if (it == -1) {
                    DialogHelper.showNoticeDialog(
                        this@MergeDataDisplayActivity,
                        getString(R.string.select_db_not_exists)
                    )
                }
            }
            // Called after all observers are attached, so each result it produces has a receiver.
            queryDB(this@MergeDataDisplayActivity)
        }
        // Uses the stored merge app, or an empty string when none is stored, to size the message
        // store for the text row.
        val msgStoreSize =
            WhatsAppStorageHelper.getMessageStoreSize(AppPrefs.getLazyInstance().getMergeApp(this) ?: "")
        tvTextSize.text =
            FormatUtils2.formatSizeBinary(msgStoreSize)
    }

    fun bindViews() {
        // May be null; it is passed as a format argument into both attention strings.
        val packageName = AppPrefs.getLazyInstance().getMergeApp(this)
        startBtn = findViewById(R.id.merge_btn_display_start)
        startBtn.setOnClickListener(this)
        // Stays off until the sizeMap observer enables it, so the size sum has data.
        startBtn.isEnabled = false
        findViewById<TextView>(R.id.merge_tv_attention1).text =
            getString(R.string.transfer_attention1, packageName, packageName)
        findViewById<TextView>(R.id.merge_tv_attention2).text =
            getString(R.string.transfer_attention3, packageName)

        // Each row's isSelected is the only record of the user's choice; onClick toggles it, and
        // saveSelectedTypes, confirmStart and computeSelectedSize read it.
        rlGif = findViewById<RelativeLayout>(R.id.merge_rl_ios_select_gif).apply {
            isSelected = true
            setOnClickListener(this@MergeDataDisplayActivity)
        }

        rlAudio = findViewById<RelativeLayout>(R.id.merge_rl_ios_select_audio).apply {
            isSelected = true
            setOnClickListener(this@MergeDataDisplayActivity)
        }
        rlDoc = findViewById<RelativeLayout>(R.id.merge_rl_ios_select_doc).apply {
            isSelected = true
            setOnClickListener(this@MergeDataDisplayActivity)
        }
        rlPic = findViewById<RelativeLayout>(R.id.merge_rl_ios_select_pic).apply {
            isSelected = true
            setOnClickListener(this@MergeDataDisplayActivity)
        }
        rlSticker = findViewById<RelativeLayout>(R.id.merge_rl_ios_select_sticker).apply {
            isSelected = true
            setOnClickListener(this@MergeDataDisplayActivity)
        }
        rlVideo = findViewById<RelativeLayout>(R.id.merge_rl_ios_select_video).apply {
            isSelected = true
            setOnClickListener(this@MergeDataDisplayActivity)
        }
        rlNote = findViewById<RelativeLayout>(R.id.merge_rl_ios_select_notes).apply{
            isSelected = true
            setOnClickListener(this@MergeDataDisplayActivity)
        }
        tvGifSize = findViewById(R.id.merge_tv_ios_display_gif_size)
        tvAudioSize = findViewById(R.id.merge_tv_ios_display_audio_size)
        tvDocSize = findViewById(R.id.merge_tv_ios_display_doc_size)
        tvPicSize = findViewById(R.id.merge_tv_ios_display_pic_size)
        tvStickerSize = findViewById(R.id.merge_tv_ios_display_sticker_size)
        tvVideoSize = findViewById(R.id.merge_tv_ios_display_video_size)
        tvNoteSize = findViewById(R.id.merge_tv_ios_display_notes_size)
        tvTextSize = findViewById(R.id.merge_tv_ios_display_text_size)
    }

    // Stores which data types are selected and logs the ones left out
    fun saveSelectedTypes() {
        val ins = AppPrefs.getLazyInstance()
        // Flags A through G take gif, audio, doc, pic, sticker, video and note, in that order.
        ins.featureFlagA = rlGif.isSelected
        ins.featureFlagB = rlAudio.isSelected
        ins.featureFlagC = rlDoc.isSelected
        ins.featureFlagD = rlPic.isSelected
        ins.featureFlagE = rlSticker.isSelected
        ins.featureFlagF = rlVideo.isSelected
        ins.featureFlagG = rlNote.isSelected

        // Sends one log entry per unselected row, so three unticked rows give three entries.
        if (!rlGif.isSelected)
            LogReporter.submitMergeLog("git not select")
        if (!rlAudio.isSelected)
            LogReporter.submitMergeLog("audio not select")
        if (!rlDoc.isSelected)
            LogReporter.submitMergeLog("doc not select")
        if (!rlPic.isSelected)
            LogReporter.submitMergeLog("picture not select")
        if (!rlSticker.isSelected)
            LogReporter.submitMergeLog("sticker not select")
        if (!rlVideo.isSelected)
            LogReporter.submitMergeLog("video not select")
        if (!rlNote.isSelected)
            LogReporter.submitMergeLog("voice not select")
    }

    // Asks for confirmation first when any data type is unchecked
    fun confirmStart(freeSize: Long) {
        // Stays true only if all seven rows are selected. For example, unticking only video makes
        // it false and shows the warning dialog.
        var check = true
        check =
            check and rlGif.isSelected
        check =
            check and rlAudio.isSelected
        check =
            check and rlDoc.isSelected
        check =
            check and rlPic.isSelected
        check =
            check and rlSticker.isSelected
        check =
            check and rlVideo.isSelected
        check =
            check and rlNote.isSelected
        if (!check) {
            val view = View.inflate(this, R.layout.dialog_uncheck_tips, null)
            val dialog = BaseDialog.Builder(this).setView(view).build()
            // Closes the dialog and stays on this screen, so the user can change the selection and
            // press start again.
            view.findViewById<TextView>(R.id.btn_ios_check_attach_no).setOnClickListener {
                dialog.dismiss()
            }
            view.findViewById<TextView>(R.id.btn_ios_check_attach_yes).setOnClickListener {
                dialog.dismiss()
                // A value of 0 means the selection fits, so the flow continues. Any other value,
                // for example 5000, goes to showFreeSizeNotEnoughDialog instead.
                if (freeSize == 0L) {
                    // Saved before launching, so the preferences hold the selection when the next
                    // screen starts.
                    saveSelectedTypes()
                    launchActivity(MergeConvertActivity::class.java)
                } else {
                    DialogHelper.showFreeSizeNotEnoughDialog(this, freeSize)
                }
            }
            dialog.show()
        } else {
            // This is the same decision as in the dialog's yes button, but it runs at once because
            // nothing was unticked.
            if (freeSize == 0L) {
                saveSelectedTypes()
                launchActivity(MergeConvertActivity::class.java)
            } else {
                DialogHelper.showFreeSizeNotEnoughDialog(this, freeSize)
            }
        }
    }

    // Sums the sizes of the selected data types
    fun computeSelectedSize(): Long {
        // Keys are gif, audio, doc, pic, sti, video and note; a selected row whose key is missing
        // throws at the !!. For example, with only gif=10 and pic=200 selected, the result is 210.
        val dbs = sizeMap ?: return 0
        var total = 0L
        if (rlGif.isSelected)
            total += dbs["gif"]!!
        if (rlAudio.isSelected)
            total += dbs["audio"]!!
        if (rlDoc.isSelected)
            total += dbs["doc"]!!
        if (rlPic.isSelected)
            total += dbs["pic"]!!
        if (rlSticker.isSelected)
            total += dbs["sti"]!!
        if (rlVideo.isSelected)
            total += dbs["video"]!!
        if (rlNote.isSelected)
            total += dbs["note"]!!
        return total
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.merge_btn_display_start -> {
                // The loading indicator shown here is dismissed by the requiredSize observer.
                showLoading()
                queryViewModel?.checkFreeSize(this, computeSelectedSize())
            }
            // Toggling changes only the selection state; the displayed sizes stay the same, and
            // the total is computed again at the next start click.
            R.id.merge_rl_ios_select_gif ->
                rlGif.isSelected = rlGif.isSelected.not()
            R.id.merge_rl_ios_select_audio ->
                rlAudio.isSelected = rlAudio.isSelected.not()
            R.id.merge_rl_ios_select_doc ->
                rlDoc.isSelected = rlDoc.isSelected.not()
            R.id.merge_rl_ios_select_pic ->
                rlPic.isSelected = rlPic.isSelected.not()
            R.id.merge_rl_ios_select_sticker ->
                rlSticker.isSelected = rlSticker.isSelected.not()
            R.id.merge_rl_ios_select_video ->
                rlVideo.isSelected = rlVideo.isSelected.not()
            R.id.merge_rl_ios_select_notes ->
                rlNote.isSelected = rlNote.isSelected.not()
        }
    }

    /**
     * Both back paths show the same back-step dialog rather than leaving the activity directly.
     */
    override fun onBackAction() {
        DialogHelper.showBackStepDialog(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Returns true so the system does not also handle the back key and finish the
            // activity.
            KeyEvent.KEYCODE_BACK -> {
                DialogHelper.showBackStepDialog(this)
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
