/*
 * Loads a user's profile and edits one of its sections, chosen by the ids in the Intent. The
 * section's subSections are handed to an EditProfileAdapter, whose rows edit those same items. A
 * change the person makes enables Save, and a change to a document field uploads the file.
 * pickDocument starts the chooser and keeps a callback. onActivityResult copies the chosen file to
 * the cache and passes it to that callback. Every request goes through call, which runs it on an
 * IO thread, answers on the main thread and shows any error; onDestroy cancels them all.
 */
package co.classplus.app.ui.common.edituserprofile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import androidx.recyclerview.widget.LinearLayoutManager
import app.enums.Constants.FormFieldType
import app.enums.Logger
import app.profile.EditProfileAdapter
import app.profile.InfoItemListener
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.studentprofile.info.InfoAdapterModel
import co.classplus.app.data.model.studentprofile.info.InfoItemModel
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.BaseAppActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityEditUserProfileBinding
import com.google.gson.JsonObject
import data.ApiService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * The edit form of a profile's section (the user's id and the section's): its fields, all of them,
 * as editable rows (EditProfileAdapter); Save sends their values to the server and hands back RESULT_OK.
 */
class EditUserProfile : BaseAppActivity(), InfoItemListener {

    /**
     * Set in onCreate before any other use.
     */
    lateinit var binding: ActivityEditUserProfileBinding
    private lateinit var apiService: ApiService
    private val disposables = CompositeDisposable()
    /**
     * The callback of the most recent pickDocument call, replaced by each new one.
     */
    private var onDocumentPicked: ((File) -> Unit)? = null

    /** The section as the server answered it; the form edits its fields in place. */
    var section: InfoAdapterModel? = null
        /**
         * Only showSection sets it, once the profile request answers.
         */
        private set
    /**
     * Not initialised until showSection runs. Code that reaches it before the answer arrives
     * fails.
     */
    lateinit var adapter: EditProfileAdapter

    /**
     * -1 when the Intent has no user id; createIntent writes the same -1 for a null user.
     */
    private val profileUserId get() = intent.getIntExtra(PARAM_USER_ID, -1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditUserProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.edit_profile)
        binding.fields.layoutManager = LinearLayoutManager(this)
        binding.saveButton.setOnClickListener { save() }
        apiService = (application as ClassplusApplication).apiService
        // The whole profile is fetched and only the section whose id matches the Intent's is
        // shown. If none matches, the form stays empty.
        call(apiService.getUserProfile(apiService.authToken, profileUserId)) { response ->
            response.data?.sections?.firstOrNull { it.sectionId == intent.getIntExtra(PARAM_SECTION_ID, -1) }?.let { showSection(it) }
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * The adapter gets the section's own list, so edits in the rows change the items that save
     * reads.
     */
    private fun showSection(section: InfoAdapterModel) {
        this.section = section
        title = section.sectionNameToShow
        // A section without subSections gets an empty list, so the form has no rows.
        adapter = EditProfileAdapter(section.subSections ?: ArrayList(), this, this)
        binding.fields.adapter = adapter
    }

    /** A person's edit makes the form savable; a chosen document is uploaded at once. */
    override fun onFieldChanged(position: Int, item: InfoItemModel, isManualInteraction: Boolean) {
        // Changes made while binding the rows are ignored; only the person's changes enable Save.
        if (!isManualInteraction) return
        binding.saveButton.isEnabled = true
        // A document field is uploaded as soon as the person sets it, not at save time.
        if (item.type == FormFieldType.DOCUMENT_UPLOAD.value) onDocumentClick(item)
    }

    /** A held document (a link) opens; a chosen file goes to the server, whose reference the field keeps. */
    override fun onDocumentClick(item: InfoItemModel) {
        // A field with no value does nothing.
        val value = item.value ?: return
        // A value that is already a URL is an uploaded document, so it is opened and nothing is
        // sent.
        if (URLUtil.isValidUrl(value)) return Logger.openLink(this, value)
        // Any other value is treated as a local path; its file's name and text go to the server.
        val file = File(value)
        val params = JsonObject().apply {
            addProperty("name", file.name)
            addProperty("content", file.readText())
        }
        call(apiService.uploadDocument(apiService.authToken, profileUserId, params)) { response ->
            item.value = response.getAsJsonObject("data").get("url").asString
            // The item's index in the shared list is its row, so only that row is redrawn with the
            // new reference.
            adapter.notifyItemChanged(section!!.subSections!!.indexOf(item))
            showToast(R.string.document_uploaded)
        }
    }

    /** Opens the file chooser; the chosen file, copied here, goes to onPicked. */
    fun pickDocument(onPicked: (File) -> Unit) {
        // The callback is kept until the chooser's result comes back in onActivityResult.
        onDocumentPicked = onPicked
        // REQUEST_DOCUMENT ties the chooser's answer to this request.
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_DOCUMENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Any other request, a cancelled pick, or a result without a URI is ignored.
        if (requestCode != REQUEST_DOCUMENT || resultCode != Activity.RESULT_OK || uri == null) return
        // The copy is named after the URI's last path segment, or "document" when it has none.
        val file = File(cacheDir, uri.lastPathSegment ?: "document")
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        // The callback receives the cached copy, not the URI.
        onDocumentPicked?.invoke(file)
    }

    /** The section's editable fields, by key, to the server. */
    private fun save() {
        val fields = JsonObject()
        // Only fields that have a key and whose isValueEditable is not 0 are sent, each under its
        // key.
        section?.subSections?.filter { it.key != null && it.isValueEditable != 0 }?.forEach { fields.addProperty(it.key, it.value) }
        val params = JsonObject().apply {
            addProperty("sectionId", section?.sectionId)
            add("fields", fields)
        }
        // On success, the toast and RESULT_OK come before finish, so the caller can reload the
        // profile.
        call(apiService.updateUserProfile(apiService.authToken, profileUserId, params)) {
            showToast(R.string.profile_updated)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Requests are added to disposables, so onDestroy cancels any still running.
     */
    private fun <T : Any> call(observable: Observable<T>, onAnswer: (T) -> Unit) {
        disposables.add(observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onAnswer) { error ->
            val message = (error as? RetrofitException)?.errorMessage ?: error.message
            binding.errorText.text = message
            binding.errorText.visibility = View.VISIBLE
            // The message appears both in the screen's error text and as the base activity's
            // message.
            showErrorMessage(message)
        })
    }

    companion object {
        const val PARAM_USER_ID = "PARAM_USER_ID"
        const val PARAM_SECTION_ID = "PARAM_SECTION_ID"
        const val REQUEST_DOCUMENT = 151

        /**
         * A null user id becomes -1, the value profileUserId treats as absent.
         */
        fun createIntent(context: Context, userId: Int?, sectionId: Int): Intent = Intent(context, EditUserProfile::class.java)
            .putExtra(PARAM_USER_ID, userId ?: -1).putExtra(PARAM_SECTION_ID, sectionId)
    }
}
