/*
 * Runs a survey screen in which every server request goes through call. call shows the loading
 * state, subscribes on the io scheduler, hides loading on either outcome and toasts any error.
 * onCreate fetches the questions for the intent's survey id, gives each question an empty set in
 * selectedList and only then builds the adapter. The adapter's callbacks fill answers and trigger
 * option requests for chained drop-downs, and submit posts what answers holds.
 */
package app.kyc.survey

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.kycSurvey.SurveyAnswer
import co.classplus.app.data.model.kycSurvey.SurveyQuestionModel
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.BaseAppActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivitySurveyBinding
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.ApiService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import utils.showToast

/**
 * The org's survey (deeplink screen SURVEY, its id in paramOne): loads the questions from the server,
 * lists them with [SurveyQuestionsAdapter], keeps the answers that the adapters report and submits them.
 */
class SurveyActivity : BaseAppActivity(), SurveyCallback {

    private lateinit var binding: ActivitySurveyBinding
    private lateinit var apiService: ApiService
    private val disposables = CompositeDisposable()
    /**
     * The id is read from the intent on first use. It stays null when the extra is absent and is
     * passed to every request as it is.
     */
    private val surveyId: String? by lazy { intent.getStringExtra(PARAM_SURVEY_ID) }
    private val questions = ArrayList<SurveyQuestionModel>()

    /** Each question's chosen option ids, shared with the adapters. */
    private val selectedList = HashMap<String, HashSet<String>>()
    /**
     * The adapter is assigned only in the questions request's success handler. The callbacks that
     * use it are reported by this adapter, so it exists by the time they run.
     */
    private lateinit var adapter: SurveyQuestionsAdapter

    /** Each question's answer as the adapters last reported it. */
    val answers = LinkedHashMap<String, SurveyAnswer>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySurveyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.survey)
        apiService = (application as ClassplusApplication).apiService
        binding.questionsList.layoutManager = LinearLayoutManager(this)
        binding.submitButton.setOnClickListener { submit() }
        call(apiService.getSurveyQuestions(apiService.authToken, surveyId)) { response ->
            questions.addAll(response.data.orEmpty())
            // A question with a null id gets no entry in selectedList.
            questions.forEach { question -> question.id?.let { selectedList[it] = HashSet() } }
            adapter = SurveyQuestionsAdapter(this, questions, this, selectedList, HashMap())
            binding.questionsList.adapter = adapter
        }
    }

    override fun onDestroy() {
        // clear disposes every pending request, so no success handler runs after the screen is
        // gone.
        disposables.clear()
        super.onDestroy()
    }

    override fun onAnswerChanged(questionId: String, selected: HashSet<String>?, answerText: String?) {
        // A later report replaces the earlier answer but keeps its place in the map. For example,
        // reports for q1, q2 and then q1 again leave the order q1, q2. The set is copied with
        // toList, so later changes to the adapter's set do not reach the stored answer.
        answers[questionId] = SurveyAnswer(questionId, selected?.toList(), answerText)
    }

    /** A choice in a chained drop-down empties the questions that depend on it and loads the next one's options. */
    override fun onDropdownOptionSelected(questionId: String?, optionId: String, nextPosition: Int) {
        // This returns early when nextPosition is past the end of the list. It also returns when
        // the question there has a parentId other than the chosen question's id.
        val next = questions.getOrNull(nextPosition)?.takeIf { it.parentId == questionId } ?: return
        // The dependent questions are cleared before the options request starts, so stale options
        // do not stay on screen while it runs.
        adapter.clearDependentQuestions(nextPosition - 1)
        call(apiService.getSurveyOptions(apiService.authToken, surveyId, next.id, optionId)) {
            // A response without data sets an empty option list.
            adapter.setQuestionOptions(nextPosition, it.data ?: arrayListOf())
        }
    }

    override fun onQuestionCleared(questionId: String?) {
        answers.remove(questionId)
    }

    override fun onDependentsCleared() = Unit

    /** Sends the answers that are not empty; the survey closes once the server has them. */
    private fun submit() {
        val body = JsonObject()
        // Answers are sent in the order they were first reported, and the ones whose isEmpty is
        // true are left out.
        body.add("answers", Gson().toJsonTree(answers.values.filterNot { it.isEmpty() }))
        call(apiService.submitSurvey(apiService.authToken, surveyId, body)) {
            showToast(getString(R.string.survey_submitted))
            // The screen closes only on success. On an error the toast shows, the screen stays
            // open and the answers are kept.
            finish()
        }
    }

    private fun <T : Any> call(request: Observable<T>, onSuccess: (T) -> Unit) {
        showLoading()
        disposables.add(
            request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoading()
                    onSuccess(it)
                }, {
                    hideLoading()
                    showToast((it as? RetrofitException)?.errorMessage ?: getString(R.string.something_went_wrong))
                })
        )
    }

    companion object {
        const val PARAM_SURVEY_ID = "PARAM_SURVEY_ID"

        fun createIntent(context: Context, surveyId: String?): Intent =
            Intent(context, SurveyActivity::class.java).putExtra(PARAM_SURVEY_ID, surveyId)
    }
}
