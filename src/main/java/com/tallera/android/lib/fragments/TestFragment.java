/*
 * Runs a timed quiz inside a fragment and keeps each attempt in a per-test SharedPreferences file
 * so it can be resumed. CreateTestTask restores the saved question set or draws a random one, then
 * fills a pager with a welcome page, one page per question and a result page. The start button
 * records the start time and bumps the repeat count, and a TestTimer counts down. Every answer
 * change and page move writes the set back, and finishing or running out of time calls
 * evaluateAnswers to score it. The task, its click listeners and the timer share the view fields,
 * the timer field and the preferences file.
 */
package com.tallera.android.lib.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmevik.miscandroid.LooperPreparedAsyncTask;
import com.ixmevik.miscandroid.MiscMethods;
import com.ixmevik.miscandroid.ZoomOutPageTransformer;
import com.ixmevik.miscandroid.pager.SwipeControlViewPager;
import com.tallera.android.lib.R;
import com.tallera.android.lib.SimplePagerAdapter;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.activity.actionbar.SoloActivityActionBarHelper;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.components.CHtml;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.fragments.face.AbstractTalleraFragment;
import com.tallera.android.lib.pages.test.TestAnswer;
import com.tallera.android.lib.pages.test.TestPage;
import com.tallera.android.lib.pages.test.TestQuestion;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;

/**
 * testPage is filled by setArguments, so arguments must be set before the view is built; every
 * preferences access opens the file named by the prefix plus the test id.
 */
public class TestFragment extends AbstractTalleraFragment {

	/**
	 * Each test id gets its own preferences file; Repeat clears the whole file except the repeat
	 * count.
	 */
	private static final String PREFERENCES_NAME_PREFIX = "test_preferences_";

	/**
	 * Keys under which getSystemTextParams hands the attempt counts to StringManager when texts
	 * are resolved.
	 */
	private static final String SYSTEM_TEXT_KEY_FREE_ATTEMPTS = "attemptsFree";
	private static final String SYSTEM_TEXT_KEY_TOTAL_ATTEMPTS = "attemptsTotal";
	private static final String SYSTEM_TEXT_KEY_DONE_ATTEMPTS = "attemptsDone";

	/**
	 * Saved set layout: questions_count holds N, question_id_i the id of page i for i in 0..N-1,
	 * answers_count_<qid> the shown answer count, answer_id_<qid>_j the j-th shown answer id and
	 * answer_selected_<qid>_<aid> its checked state. For example, question q7 showing a1 then a3
	 * gives answers_count_q7=2, answer_id_q7_0=a1 and answer_id_q7_1=a3.
	 */
	private static final String PREFERENCE_KEY_QUESTIONS_NUMBER = "questions_count";
	private static final String PREFERENCE_QUESTION_ID_PREFIX = "question_id_";
	private static final String PREFERENCE_ANSWERS_COUNT_PREFIX = "answers_count_";
	private static final String PREFERENCE_ANSWER_ID_PREFIX = "answer_id_";
	private static final String PREFERENCE_ANSWER_SELECTED_PREFIX = "answer_selected_";
	/**
	 * Start is written on the first press of Start in an attempt, with -1 meaning not started; end
	 * on a confirmed finish; last on every timer tick. The repeat count grows once per started
	 * attempt and the breaks count once per pause while the timer runs.
	 */
	private static final String PREFERENCE_KEY_START_TIMESTAMP = "start_timestamp";
	private static final String PREFERENCE_KEY_END_TIMESTAMP = "end_timestamp";
	private static final String PREFERENCE_KEY_LAST_TIMESTAMP = "last_timestamp";
	private static final String PREFERENCE_KEY_REPEAT_COUNT = "repeat_count";
	private static final String PREFERENCE_KEY_BREAKS_COUNT = "breaks_count";

	/**
	 * Parsed from the "config" JSON in setArguments; null until then.
	 */
	protected TestPage testPage = null;
	/**
	 * Questions of the current attempt in page order; their answer lists are replaced through
	 * setAnswers with the subset actually shown.
	 */
	private List<TestQuestion> testQuestions;

	/**
	 * Pages change only through the buttons, which call setCurrentItem.
	 */
	private SwipeControlViewPager pager;

	/**
	 * Action-bar button reused as the countdown display; hidden until a countdown starts.
	 */
	private View timerBarView;

	/**
	 * Assigned when the task builds the result page; evaluateAnswers sets their visibility, so it
	 * can only run after that.
	 */
	private View repeatButton;
	private View sendButton;

	private TextView timerTextView;

	/**
	 * Also assigned with the result page; evaluateAnswers writes the outcome texts into them.
	 */
	private TextView resultTitleView;
	private TextView resultMsgView;

	/**
	 * Counts down in whole seconds, with its maximum set to the time limit in seconds.
	 */
	private ProgressBar progress;

	/**
	 * Holds pages in the order welcome, questions, result; titles are empty.
	 */
	private SimplePagerAdapter pagerAdapter = new SimplePagerAdapter() {

		@Override
		public CharSequence getPageTitle(int pos) {
			return "";
		}

	};

	/**
	 * Non-null only while a countdown runs; onPauseTallera uses that to decide whether a pause is
	 * a break.
	 */
	private CountDownTimer timer = null;

	/**
	 * onActionBarCreated reads timerBarView, so that field must already be set; any exception or
	 * error here is printed and dropped.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		try {
			actionbarHelper = new SoloActivityActionBarHelper(view, this);
			actionbarHelper.initButtons();
			onActionBarCreated();
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateTallera(Bundle savedInstanceState) {

	}

	/**
	 * Builds the pager and the hidden timer button, then schedules CreateTestTask in normal mode.
	 */
	@Override
	public View onCreateViewTallera(
		LayoutInflater inflater,
		@Nullable ViewGroup container,
		@Nullable Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_test, container, false);

		pager = (SwipeControlViewPager) view.findViewById(R.id.testPager);
		pager.setPageTransformer(false, new ZoomOutPageTransformer(0.95f, 0.35f));
		pager.setBlockSwipe(true);

		progress = (ProgressBar) view.findViewById(R.id.progressBar);

		timerBarView = AbstractActionBarHelper.createRightButton(
			getActivity(),
			null,
			"Test");
		timerTextView = (TextView) timerBarView.findViewById(R.id.actionbarButtonTitleView);
		// Shown only once a countdown starts or resumes.
		timerBarView.setVisibility(View.GONE);

		final CreateTestTask updateTask = new CreateTestTask(false);
		// Posting defers starting the task to a later message on the UI thread, after this method
		// has returned the view.
		view.postDelayed(new Runnable() {
			public void run() {
				MiscMethods.startTask(updateTask);
			}
		}, 0);

		return view;
	}

	/**
	 * Arguments must carry a serializable JSONObject under "config".
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setArguments(Bundle arguments) {
		super.setArguments(arguments);
		JSONObject json = (JSONObject) arguments.getSerializable("config");
		testPage = new TestPage(json);
	}

	/**
	 * Writes the whole current set and its selections with commit, so the file is updated before
	 * this returns. It runs on every answer change and page move, so a reopened fragment restores
	 * exactly what was on screen. Keys of questions no longer in the set stay, but questions_count
	 * limits what is read back.
	 */
	private void saveQuestions() {
		SharedPreferences preferences = getActivity().getSharedPreferences(PREFERENCES_NAME_PREFIX + testPage.getTestId(), 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PREFERENCE_KEY_QUESTIONS_NUMBER, testQuestions.size());
		for (int i = 0; i < testQuestions.size(); i++) {
			TestQuestion question = testQuestions.get(i);
			editor.putString(PREFERENCE_QUESTION_ID_PREFIX + i, question.getId());
			editor.putInt(PREFERENCE_ANSWERS_COUNT_PREFIX + question.getId(), question.getAnswers().size());
			for (int j = 0; j < question.getAnswers().size(); j++) {
				TestAnswer answer = question.getAnswers().get(j);
				editor.putString(PREFERENCE_ANSWER_ID_PREFIX + question.getId() + "_" + j, answer.getId());
				editor.putBoolean(PREFERENCE_ANSWER_SELECTED_PREFIX + question.getId() + "_" + answer.getId(), answer.isSelected());
			}
		}
		editor.commit();
	}

	/**
	 * For example, with an options count of 5 and 8 questions, 5 distinct questions are drawn. A
	 * radio question asking for 4 answers out of 6, with 4 wrong, keeps 4 answers: 3 wrong ones
	 * plus 1 correct one inserted at a random position. Non-radio questions keep their random draw
	 * as it is, with any number of correct answers. For radio questions the final loop only ends
	 * if the question has at least one correct answer.
	 */
	private void buildRandomQuestions() {
		/*
		 * Pick X questions, X of the Options.
		 */
		this.testQuestions = new ArrayList<TestQuestion>();
		// The cap lets the distinct-pick loop end; a count above the number of questions would
		// never find a new one.
		int count = Math.min(testPage.getOptions().getCount(), testPage.getQuestions().size());
		Random random = new Random();
		for (int i = 0; i < count; i++) {
			TestQuestion randQuestion = null;
			// Rejection sampling: repeats the draw until it yields a question not yet picked.
			do {
				randQuestion = testPage.getQuestions().get(random.nextInt(testPage.getQuestions().size()));
			} while (testQuestions.contains(randQuestion));
			testQuestions.add(randQuestion);
		}

		/*
		 * Pick random answers; for radio questions keep X-1 wrong ones and add one correct.
		 */
		for (TestQuestion question : testQuestions) {
			List<TestAnswer> answers = new ArrayList<TestAnswer>();
			int numAnswers = Math.min(question.getCount(), question.getAnswers().size());
			if (question.getType() == TestQuestion.QuestionType.RADIO) {
				int wrongAnswersNumber = 0;
				for (TestAnswer answer : question.getAnswers()) {
					if (!answer.isCorrect()) {
						wrongAnswersNumber++;
					}
				}
				// Limits a radio question to at most all its wrong answers plus one, so the refill
				// loop below can always find enough distinct wrong ones. With 2 wrong answers, at
				// most 3 are shown.
				numAnswers = Math.min(numAnswers, wrongAnswersNumber + 1);
			}
			for (int i = 0; i < numAnswers; i++) {
				TestAnswer randAnswer = null;
				do {
					randAnswer = question.getAnswers().get(random.nextInt(question.getAnswers().size()));
				} while (answers.contains(randAnswer));
				answers.add(randAnswer);
			}

			if (question.getType() == TestQuestion.QuestionType.RADIO) {
				List<TestAnswer> correctAnswers = new ArrayList<TestAnswer>();
				for (TestAnswer answer : answers) {
					if (answer.isCorrect()) {
						correctAnswers.add(answer);
					}
				}
				// If no correct answer was drawn, one random answer is dropped; otherwise every
				// drawn correct answer is removed. Either way only wrong answers remain, and their
				// count is at most numAnswers - 1.
				if (correctAnswers.isEmpty()) {
					answers.remove(random.nextInt(answers.size()));
				} else {
					for (TestAnswer answer : correctAnswers) {
						answers.remove(answer);
					}
				}

				// Tops the wrong answers up to numAnswers - 1, inserting each at a random index so
				// the order stays mixed.
				while (answers.size() < numAnswers - 1) {
					TestAnswer randAnswer = null;
					do {
						randAnswer = question.getAnswers().get(random.nextInt(question.getAnswers().size()));
					} while (answers.contains(randAnswer) || randAnswer.isCorrect());
					answers.add(random.nextInt(answers.size() + 1), randAnswer);
				}

				// The list holds no correct answer at this point, so exactly one correct answer is
				// added, at a random position.
				TestAnswer randAnswer = null;
				do {
					randAnswer = question.getAnswers().get(random.nextInt(question.getAnswers().size()));
				} while (!randAnswer.isCorrect() || answers.contains(randAnswer));
				answers.add(random.nextInt(answers.size() + 1), randAnswer);
			}

			question.setAnswers(answers);
		}
	}

	/**
	 * A question counts as right only when each shown answer's selection matches its correctness;
	 * with correct {a, b} and only a selected, it is wrong. The attempt passes when the number of
	 * right questions reaches the configured minimum. The outcome then sets the result texts,
	 * writes the success or fail symbols and shows or hides Repeat and Send.
	 */
	private void evaluateAnswers() {
		int correctAnswers = 0;
		for (TestQuestion question : testQuestions) {
			System.out.println("QUESTION: " + question.getText());
			boolean questionCorrect = true;
			for (TestAnswer answer : question.getAnswers()) {
				System.out.println("ANSWER " + answer.getText() + " correct " + answer.isCorrect() + ", selected: " + answer.isSelected());
				// Equivalent to isCorrect() != isSelected().
				if ((answer.isCorrect() && !answer.isSelected()) || (!answer.isCorrect() && answer.isSelected())) {
					questionCorrect = false;
				}
			}
			if (questionCorrect) {
				correctAnswers++;
			}
		}

		// For example, a minimum of 3 passes with 3, 4 or 5 right questions out of 5.
		final boolean testPassed = correctAnswers >= testPage.getOptions().getMinimum();

		SharedPreferences preferences = getActivity().getSharedPreferences(PREFERENCES_NAME_PREFIX + testPage.getTestId(), 0);
		int repeatCount = preferences.getInt(PREFERENCE_KEY_REPEAT_COUNT, 0);
		int breaksCount = preferences.getInt(PREFERENCE_KEY_BREAKS_COUNT, 0);

		Toast.makeText(getActivity(), "breaks: " + breaksCount, Toast.LENGTH_LONG).show();

		StringManager stringManager = StringManager.getInstance();
		// Gives done = repeatCount and free = max - done to the result texts.
		Map<String, Object> textParams = getSystemTextParams(repeatCount, testPage.getOptions().getMaxRepeats());

		SymbolManager symbolManager = null;
		if (testPassed) {
			resultTitleView.setText(stringManager.getString(testPage.getTextSuccessTitle(), textParams));
			resultMsgView.setText(stringManager.getString(testPage.getTextSuccessMsg(), textParams));
			symbolManager = SymbolManager.getInstance();
			for (Object key : testPage.getOptions().getSymbolsSuccess().keySet()) {
				symbolManager.setSymbol(key.toString(), testPage.getOptions().getSymbolsSuccess().get(key).toString(), true, true);
			}
		} else {
			resultTitleView.setText(stringManager.getString(testPage.getTextFailedTitle(), textParams));
			resultMsgView.setText(stringManager.getString(testPage.getTextFailedMsg(), textParams));
			symbolManager = SymbolManager.getInstance();
			for (Object key : testPage.getOptions().getSymbolsFail().keySet()) {
				symbolManager.setSymbol(key.toString(), testPage.getOptions().getSymbolsFail().get(key).toString(), true, true);
			}
		}

		// Repeat is hidden once the attempts are used up (for example 3 done of a maximum of 3) or
		// after a pass when repeating after success is off.
		if (repeatCount >= testPage.getOptions().getMaxRepeats()) {
			repeatButton.setVisibility(View.GONE);
		} else if (testPassed && !testPage.getOptions().getRepeatAfterSuccess()) {
			repeatButton.setVisibility(View.GONE);
		} else {
			repeatButton.setVisibility(View.VISIBLE);
		}

		// When sending is off, the task has already hidden sendButton, so it is left alone here.
		if (testPage.getOptions().getSendResults()) {
			if (!testPassed && testPage.getOptions().getSendResultsSuccessOnly()) {
				sendButton.setVisibility(View.GONE);
			} else {
				sendButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * onPreExecute shows a non-cancelable loading dialog, inflates the welcome page and opens the
	 * preferences. doInBackgroundLooperPrepared loads or draws the questions and builds every page
	 * into pagerAdapter. onPostExecute attaches the adapter and picks the page from the saved
	 * timestamps. In preview mode, answer buttons are disabled and colored, and the last page goes
	 * straight to the result.
	 */
	private class CreateTestTask extends LooperPreparedAsyncTask<Void, Void, Void> {

		SharedPreferences preferences;

		ViewGroup firstPage;

		private boolean previewMode = false;
		/**
		 * Captured when the task is created; the listeners built by the task use this activity.
		 */
		private Activity activity = getActivity();
		private Dialog dialog = new Dialog(getActivity(), R.style.Tallera_Theme_LoadingDialog) {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					// On API 21 and above, the status bar takes the header color from AppConfig
					// while the dialog shows.
					getWindow().setStatusBarColor(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));
				}
				super.onCreate(savedInstanceState);
				getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));
				setContentView(R.layout.dialog_loading);
			}
		};

		public CreateTestTask(boolean previewMode) {
			super();
			this.previewMode = previewMode;
		}

		@Override
		protected void onPreExecute() {
			dialog.setCancelable(false);
			dialog.show();

			// Inflated with the pager as parent for layout params but not attached; the adapter
			// adds it later.
			firstPage = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.test_welcome, pager, false);

			// Kept in a field for the later steps and for the last question's finish listener.
			preferences = activity.getSharedPreferences(PREFERENCES_NAME_PREFIX + testPage.getTestId(), 0);

			Map<String, Object> textParams = getSystemTextParams(preferences.getInt(PREFERENCE_KEY_REPEAT_COUNT, 0), testPage.getOptions().getMaxRepeats());

			CHtml.initView(
				activity,
				pager,
				(RelativeLayout) firstPage.findViewById(R.id.chtmlLayout),
				testPage.getTextWelcome(),
				textParams,
				Sibling.HR,
				Sibling.HR,
				TestFragment.this);
		}

		@Override
		protected Void doInBackgroundLooperPrepared(Void... params) {
			try {

				// -1 means nothing is saved; any missing or unknown id throws, and the catch below
				// draws a fresh random set instead.
				int questionCount = preferences.getInt(PREFERENCE_KEY_QUESTIONS_NUMBER, -1);
				if (questionCount == -1) {
					throw new Exception("No saved questions!");
				}
				testQuestions = new ArrayList<TestQuestion>();
				for (int i = 0; i < questionCount; i++) {
					String questionId = preferences.getString(PREFERENCE_QUESTION_ID_PREFIX + i, null);
					// Ids are looked up in the current testPage, so a saved question the config no
					// longer contains discards the saved set.
					TestQuestion question = testPage.getQuestion(questionId);
					if (question == null) {
						throw new Exception("Could not load saved question with ID " + questionId + ".");
					}

					int answerCount = preferences.getInt(PREFERENCE_ANSWERS_COUNT_PREFIX + questionId, -1);
					if (answerCount == -1) {
						throw new Exception("No saved answers!");
					}
					List<TestAnswer> answers = new ArrayList<TestAnswer>();
					for (int j = 0; j < answerCount; j++) {
						String answerId = preferences.getString(PREFERENCE_ANSWER_ID_PREFIX + questionId + "_" + j, null);
						TestAnswer answer = question.getAnswer(answerId);
						if (answer == null) {
							throw new Exception("Could not load saved answer with ID " + answerId + ".");
						}
						// Restores the checked state; an absent key reads as unselected.
						answer.setSelected(preferences.getBoolean(PREFERENCE_ANSWER_SELECTED_PREFIX
								+ question.getId() + "_" + answerId, false));
						answers.add(answer);
					}
					question.setAnswers(answers);

					testQuestions.add(question);
				}
			} catch (Exception e) {
				e.printStackTrace();
				buildRandomQuestions();
			}

			int repeatCount = preferences.getInt(PREFERENCE_KEY_REPEAT_COUNT, 0);
			StringManager stringManager = StringManager.getInstance();
			Map<String, Object> textParams = getSystemTextParams(repeatCount, testPage.getOptions().getMaxRepeats());

			View startButton = firstPage.findViewById(R.id.testButton1Layout);
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starting the test. Save the timestamp and allow
					// answering.
					SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME_PREFIX + testPage.getTestId(), 0);
					long startTimestamp = preferences.getLong(PREFERENCE_KEY_START_TIMESTAMP, -1l);
					int repeats = preferences.getInt(PREFERENCE_KEY_REPEAT_COUNT, 0);
					// Only the first press of an attempt records the start and raises the repeat
					// count, for example 0 to 1; pressing Start after reopening a running attempt
					// changes neither.
					if (startTimestamp == -1l) {
						// Not initialized, save timestamp and increase the
						// repeat counter!
						SharedPreferences.Editor editor = preferences.edit();
						editor.putLong(PREFERENCE_KEY_START_TIMESTAMP, System.currentTimeMillis());
						editor.putInt(PREFERENCE_KEY_REPEAT_COUNT, ++repeats);
						editor.commit();
					}

					// Starts full: maximum and progress both equal the time limit in seconds.
					progress.setMax((int) testPage.getOptions().getTimelimit());
					progress.setProgress((int) testPage.getOptions().getTimelimit());
					progress.setVisibility(View.VISIBLE);

					// The timer is kept in the field so that onPauseTallera can count breaks and
					// onDestroyTallera can cancel it.
					timer = new TestTimer(testPage.getOptions().getTimelimit() * 1000L);
					timer.start();

					timerBarView.setVisibility(View.VISIBLE);

					// Moves from the welcome page, at index 0, to the first question.
					pager.setCurrentItem(pager.getCurrentItem() + 1, true);

					// Saving here means a reopened fragment finds questions_count and restores
					// this set.
					saveQuestions();
				}
			});
			((TextView) firstPage.findViewById(R.id.testButton1TitleView)).setText(stringManager.getString(testPage.getTextStart(), textParams));
			pagerAdapter.add(firstPage);

			// Setup all page questions.
			for (int i = 0; i < testQuestions.size(); i++) {
				TestQuestion question = testQuestions.get(i);
				boolean isLast = (i == testQuestions.size() - 1);
				ViewGroup questionPage = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.test_question, pager, false);

				LinearLayout answersLayout = (LinearLayout) questionPage.findViewById(R.id.answersLayout);

				View prevButton = questionPage.findViewById(R.id.testButton1Layout);
				// The first question has no previous button or divider.
				if (i == 0) {
					prevButton.setVisibility(View.GONE);
					questionPage.findViewById(R.id.dividerView).setVisibility(View.GONE);
				} else {
					prevButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							pager.setCurrentItem(pager.getCurrentItem() - 1, true);
							saveQuestions();
						}
					});
					((TextView) questionPage.findViewById(R.id.testButton1TitleView)).setText(stringManager.getString(testPage.getTextPrevious(), textParams));
				}

				View nextButton = questionPage.findViewById(R.id.testButton2Layout);
				// In normal mode the last question asks for confirmation before finishing; in
				// preview its button only moves to the result page.
				if (isLast && !previewMode) {
					nextButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final StringManager stringManager = StringManager.getInstance();
							final Map<String, Object> textParams = getSystemTextParams(preferences.getInt(PREFERENCE_KEY_REPEAT_COUNT, 0), testPage.getOptions().getMaxRepeats());

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(stringManager.getString(testPage.getTextFinish(), textParams));
							builder.setPositiveButton(stringManager.getString("dialog_yes", textParams), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// YES: Ending the test. Save the end timestamp
									// and the answers, then evaluate.
									SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME_PREFIX + testPage.getTestId(), 0);
									// A stored end timestamp makes onPostExecute show the result
									// page when the fragment is reopened.
									preferences.edit().putLong(PREFERENCE_KEY_END_TIMESTAMP, System.currentTimeMillis()).commit();

									saveQuestions();

									progress.setVisibility(View.GONE);
									timerBarView.setVisibility(View.GONE);
									// Cancelling and clearing the timer stops break counting and
									// prevents a later onFinish from evaluating a second time.
									if (timer != null) {
										timer.cancel();
										timer = null;
									}

									evaluateAnswers();

									pager.setCurrentItem(pager.getCurrentItem() + 1, true);
								}
							});
							// A null listener makes No just close the dialog.
							builder.setNegativeButton(stringManager.getString("dialog_no", textParams), null);
							builder.create().show();
						}
					});
				} else {
					nextButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// NEXT: Save answers and change page.
							saveQuestions();
							pager.setCurrentItem(pager.getCurrentItem() + 1, true);
						}
					});
				}
				((TextView) questionPage.findViewById(R.id.testButton2TitleView)).setText(stringManager.getString(testPage.getTextNext(),
					textParams));

				((TextView) questionPage.findViewById(R.id.questionTextView)).setText(stringManager.getString(question.getText(), textParams));
				// The same container is used for both types: RadioButtons inside a RadioGroup are
				// mutually exclusive, while CheckBoxes stay independent.
				RadioGroup radioGroup = new RadioGroup(activity);
				radioGroup.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
				radioGroup.setBackgroundResource(R.drawable.component_background_last);
				for (int j = 0; j < question.getAnswers().size(); j++) {
					final boolean isLastSub = (j == question.getAnswers().size() - 1);
					final TestAnswer answer = question.getAnswers().get(j);
					CompoundButton button;
					if (question.getType() == TestQuestion.QuestionType.RADIO) {
						button = new RadioButton(activity);
					} else {
						button = new CheckBox(activity);
					}
					// Index j is unique within the group, which the RadioGroup needs to track the
					// checked button.
					button.setId(j);
					button.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
					button.setTextAppearance(activity, R.style.Tallera_TextAppearance_Medium);
					button.setText(stringManager.getString(answer.getText(), textParams));
					// The checked state is set before the listener is attached, so restoring a
					// selection does not trigger a save.
					button.setChecked(answer.isSelected());
					button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (!isLastSub) {

							}
							// Updates the shared TestAnswer and persists the whole set at once.
							answer.setSelected(isChecked);
							saveQuestions();
						}
					});
					// Review colors: green for correct answers, red for wrong ones that were
					// selected, black for the rest.
					if (previewMode) {
						button.setEnabled(false);
						if (answer.isCorrect()) {
							button.setTextColor(Color.GREEN);
						} else if (answer.isSelected()) {
							button.setTextColor(Color.RED);
						} else {
							button.setTextColor(Color.BLACK);
						}
					}

					radioGroup.addView(button);
				}
				answersLayout.addView(radioGroup);

				pagerAdapter.add(questionPage);
			}

			// Setup final results.
			ViewGroup finalPage = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.test_result, pager, false);
			// evaluateAnswers writes into these, so it can only run after this page is built.
			resultTitleView = (TextView) finalPage.findViewById(R.id.resultTitleView);
			resultMsgView = (TextView) finalPage.findViewById(R.id.resultMsgView);
			((TextView) finalPage.findViewById(R.id.reviewButtonTitleView)).setText(stringManager.getString(testPage.getTextReview(), textParams));
			View reviewButton = finalPage.findViewById(R.id.reviewButtonLayout);
			reviewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter is emptied before the task runs again, because CreateTestTask
					// appends pages; the pager lets go of it until onPostExecute sets it again.
					while (pagerAdapter.getCount() > 0) {
						// Empties the adapter before the task runs again, because CreateTestTask
						// appends pages.
						pagerAdapter.remove(0);
					}
					pagerAdapter.notifyDataSetChanged();
					pager.setAdapter(null);
					MiscMethods.startTask(new CreateTestTask(true));
				}
			});
			if (!testPage.getOptions().getShowReview()) {
				reviewButton.setVisibility(View.GONE);
			}

			repeatButton = finalPage.findViewById(R.id.testButton1Layout);
			repeatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reset start button onClick so that Repeat counter
					// increases on first click.
					SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME_PREFIX + testPage.getTestId(), 0);
					int repeats = preferences.getInt(PREFERENCE_KEY_REPEAT_COUNT, 0);
					// Wipes the attempt but keeps the repeat count. The start timestamp and
					// questions_count are gone, so the next task draws a new set and the next
					// Start records a new start and bumps the count.
					preferences.edit().clear().putInt(PREFERENCE_KEY_REPEAT_COUNT, repeats).commit();

					// Clears both outcome symbol sets so the previous result no longer applies.
					SymbolManager symbolManager = SymbolManager.getInstance();
					for (Object key : testPage.getOptions().getSymbolsSuccess().keySet()) {
						symbolManager.removeSymbol(key.toString(), true);
					}
					for (Object key : testPage.getOptions().getSymbolsFail().keySet()) {
						symbolManager.removeSymbol(key.toString(), true);
					}

					while (pagerAdapter.getCount() > 0) {
						pagerAdapter.remove(0);
					}
					pagerAdapter.notifyDataSetChanged();
					pager.setAdapter(null);
					// With the saved set cleared, this normal-mode task throws during restore and
					// builds a random set.
					MiscMethods.startTask(new CreateTestTask(false));
				}
			});
			((TextView) finalPage.findViewById(R.id.testButton1TitleView)).setText(
				stringManager.getString(testPage.getTextRepeat(), textParams));
			((ImageView) finalPage.findViewById(R.id.testButton1Icon)).setImageResource(R.drawable.ic_action_repeat);

			((TextView) finalPage.findViewById(R.id.testButton2TitleView)).setText(
				stringManager.getString(testPage.getTextSend(), textParams));
			sendButton = finalPage.findViewById(R.id.testButton2Layout);
			if (!testPage.getOptions().getSendResults()) {
				sendButton.setVisibility(View.GONE);
			} else {
				sendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}

			pagerAdapter.add(finalPage);

			return null;
		}

		/**
		 * With no start timestamp, the pager stays on the welcome page. Otherwise, if the clock is
		 * not before the last tick and the attempt is in preview, or is unfinished and within the
		 * limit, it shows the first question. In the remaining cases it evaluates and shows the
		 * result. For example, a 600 s limit started 200 s ago resumes with a 400000 ms timer and
		 * progress 400.
		 */
		@Override
		protected void onPostExecute(Void result) {
			pager.setAdapter(pagerAdapter);
			pagerAdapter.notifyDataSetChanged();

			// PAGE SELECTION based on current time.
			long now = System.currentTimeMillis();
			long startTimestamp = preferences.getLong(PREFERENCE_KEY_START_TIMESTAMP, -1l);
			long endTimestamp = preferences.getLong(PREFERENCE_KEY_END_TIMESTAMP, -1l);
			long lastTimestamp = preferences.getLong(PREFERENCE_KEY_LAST_TIMESTAMP, -1l);
			long elapsed = now - startTimestamp;
			long timelimit = testPage.getOptions().getTimelimit() * 1000L;
			if (startTimestamp != -1l) {
				// A lastTimestamp of -1 never blocks resuming, since any current time is at least
				// -1.
				if (now >= lastTimestamp && (previewMode || (elapsed < timelimit && endTimestamp == -1l))) {
					// Test still ongoing or being reviewed, show questions.
					pager.setCurrentItem(1);
					if (!previewMode) {
						progress.setMax((int) testPage.getOptions().getTimelimit());
						progress.setProgress((int) ((timelimit - elapsed) / 1000));
						progress.setVisibility(View.VISIBLE);

						timer = new TestTimer(timelimit - elapsed);
						timer.start();

						timerBarView.setVisibility(View.VISIBLE);
					} else {
						// In preview the result page is filled at once, because no finish action
						// runs.
						evaluateAnswers();
					}
				} else {
					// Finished, go to evaluation.
					evaluateAnswers();
					// The index is one past the last page; ViewPager clamps it to the last page,
					// which is the result page.
					pager.setCurrentItem(pagerAdapter.getCount());
				}
			}

			dialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			// Without this the non-cancelable loading dialog would stay on screen.
			dialog.dismiss();
			super.onCancelled();
		}
	}

	/**
	 * Ticks every 100 ms. One second is added to the duration so the first tick shows the full
	 * limit: a 600000 ms limit ticks first near 600900 ms, which shows as 600 s, 00:10:00.
	 */
	private class TestTimer extends CountDownTimer {

		public TestTimer(long miliseconds) {
			super(miliseconds + 1000, 100);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Progress is in whole seconds, matching the maximum set from the time limit.
			progress.setProgress((int) (millisUntilFinished / 1000));
			// Formats hh:mm:ss by removing the larger units; 3725000 ms gives 01:02:05.
			timerTextView.setText(String.format("%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
				TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
					TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
				TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
			// getActivity is null once the fragment is detached; persisting is then skipped.
			Activity activity = getActivity();
			if (activity != null) {
				long now = System.currentTimeMillis();
				SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME_PREFIX + testPage.getTestId(), 0);
				// Each tick stores now as last_timestamp, and onPostExecute also refuses to resume
				// when the current time is before it.
				if (now < preferences.getLong(PREFERENCE_KEY_LAST_TIMESTAMP, -1l)) {
					// Clock moved backwards, end the test.
					this.cancel();
					onFinish();
				} else {
					// Persist now.
					preferences.edit().putLong(PREFERENCE_KEY_LAST_TIMESTAMP, now).commit();
				}
			}
		}

		/**
		 * Runs when the countdown ends or when the clock check ends it early. It evaluates and
		 * jumps to the result page; any exception from that is dropped.
		 */
		@Override
		public void onFinish() {
			// The field is cleared first, so onPauseTallera stops counting breaks after time runs
			// out.
			timer = null;
			progress.setVisibility(View.GONE);
			timerBarView.setVisibility(View.GONE);
			try {
				evaluateAnswers();
				pager.setCurrentItem(pagerAdapter.getCount());
			} catch (Exception e) {
				// Ignore...
			}
		}

	}

	@Override
	public void onActivityCreatedTallera(Bundle savedInstanceState) {

	}

	@Override
	public void onResumeTallera() {

	}

	/**
	 * Counts each pause during a running attempt as one break when the test reports breaks.
	 */
	@Override
	public void onPauseTallera() {
		if (timer != null && testPage.getOptions().getReportBreaks()) {
			System.out.println("BREAK DETECTED");
			SharedPreferences preferences = getActivity().getSharedPreferences(PREFERENCES_NAME_PREFIX + testPage.getTestId(), 0);
			int breaks = preferences.getInt(PREFERENCE_KEY_BREAKS_COUNT, 0);
			preferences.edit().putInt(PREFERENCE_KEY_BREAKS_COUNT, ++breaks).commit();
		}
	}

	/**
	 * Stops ticks after destruction; the start timestamp stays, so the next open resumes with the
	 * remaining time.
	 */
	@Override
	public void onDestroyTallera() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Adds the timer button to the right side of the action bar created in onViewCreated.
	 */
	@Override
	public void onActionBarCreated() {
		this.timerBarView.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.MATCH_PARENT));
		getRightBar().addView(this.timerBarView);
	}

	/**
	 * For example, done 1 and total 3 give free 2.
	 */
	private static Map<String, Object> getSystemTextParams(int doneAttempts, int totalAttempts) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(SYSTEM_TEXT_KEY_FREE_ATTEMPTS, totalAttempts - doneAttempts);
		params.put(SYSTEM_TEXT_KEY_TOTAL_ATTEMPTS, totalAttempts);
		params.put(SYSTEM_TEXT_KEY_DONE_ATTEMPTS, doneAttempts);
		return params;
	}

	/**
	 * Both delegates need testPage, which setArguments fills.
	 */
	@Override
	public Map<String, Map<String, String>> getInlineTexts() {
		return testPage.getInlineTexts();
	}

	@Override
	public List<String> getPrecache() {
		return testPage.getPrecache();
	}

}
