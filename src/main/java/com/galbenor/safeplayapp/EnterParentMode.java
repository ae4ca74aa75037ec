/*
 * Guards parent mode with a question picked at random from a string-array resource whose entries
 * have the form "question|answer". onCreate shows the question and keeps its answer. Pressing
 * Enter in the answer field or tapping the submit button runs checkAnswer, which compares the
 * answers ignoring case, sets RESULT_OK or RESULT_CANCELED and finishes. The caller therefore
 * learns the outcome only through its result, and every attempt ends the activity.
 */
package com.galbenor.safeplayapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valnotro.util.YLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Asks a random question that must be answered to enter parent mode
 */
public class EnterParentMode extends Activity 
{
	private static final String TAG = "EnterParentMode";

	private EditText mAnswerEditText;
	private Button mAnswerSubmitButton;
	
	/**
	 * Answer for the question shown; checkAnswer compares the typed text against it.
	 */
	private String mCorrectAnswer;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_parent_mode);
        
        String[] questionAndAnswer = getRandomQuestionAndAnswer();
        
        String question = questionAndAnswer[0];
        
        TextView questionTextView = (TextView)findViewById(R.id.enterParentModeQuestion);
        questionTextView.setText(question);

        mCorrectAnswer = questionAndAnswer[1];
        
        mAnswerEditText = (EditText)findViewById(R.id.answerEditText);
        mAnswerEditText.setOnKeyListener(
                    new View.OnKeyListener() 
                    {
                    	// our method is called when the user presses "<Enter>" key
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) 
                        {
                        	// Returns false for all other keys so the EditText still handles
                        	// normal typing.
                        	boolean handled = false;
                            // If the event is a key-down event on the "enter" button
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) 
                            {
                              checkAnswer();
                              handled = true;
                            }
                            return handled;
                        }
                    }
                );
        
        mAnswerSubmitButton = (Button)findViewById(R.id.verify_response_button);
        mAnswerSubmitButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// verify the answer to the question
				checkAnswer();
			}        	
        });
        
    }
    
    private String[] getRandomQuestionAndAnswer()
    {
    	String[] randomQuestionAndAnswer = new String[2];

    	// get a map of all questions
    	Map<String, String> questionAnswerMap = loadQuestionAnswers();
    	
    	// Only well-formed entries count here, because malformed ones were skipped while loading.
    	int numQuestions = questionAnswerMap.size();
    	
    	Random rand = new Random(System.currentTimeMillis());
    	// The index falls in [0, numQuestions), so 5 questions give an index from 0 to 4.
    	int randomQuestionIndex = rand.nextInt(numQuestions);

    	// select a question
    	Set<String> questions = questionAnswerMap.keySet();

    	// HashMap key order is unspecified, but one toArray snapshot is indexed, so each question
    	// is equally likely.
    	String question = (String) questions.toArray()[randomQuestionIndex];
    	
    	// now find the corresponding answer for the random question
    	String answer = questionAnswerMap.get(question);
    	
    	randomQuestionAndAnswer[0] = question;
    	randomQuestionAndAnswer[1] = answer;
    	
    	return randomQuestionAndAnswer;    	
    }
    
    private Map<String, String> loadQuestionAnswers()
    {
    	Map<String, String> questionAnswerMap = new HashMap<String, String>();

    	// Each array entry holds one question and its answer, separated by '|'.
    	String[] questionsAndAnswersArray = getResources().getStringArray(R.array.padunlockquestionsanswers);
    	
    	for (String qa : questionsAndAnswersArray)
    	{
    		// The split is at the first '|': "What is 2+2?|4" gives the question "What is 2+2?"
    		// and the answer "4", and any later '|' stays in the answer.
    		int delimiterPos = qa.indexOf("|");
    		
    		if (delimiterPos == -1)
    		{
    			YLog.e(TAG, "format of the question is incorrect, missing |");
    		}
    		else
    		{
	    		String question = qa.substring(0, delimiterPos);
	    		String answer = qa.substring(delimiterPos + 1, qa.length());
	    		
	    		// If the same question appears twice, the later entry's answer replaces the
	    		// earlier one.
	    		questionAnswerMap.put(question, answer);
    		}
    	}
    	
    	return questionAnswerMap;
    }
    
    private void checkAnswer()
    {
    	String answer = mAnswerEditText.getText().toString();
   	
		// The comparison ignores case, so "Four" matches a stored "four".
		if (!mCorrectAnswer.equalsIgnoreCase(answer))
		{
			Toast.makeText(EnterParentMode.this, "incorrect answer", Toast.LENGTH_SHORT).show();
			// The caller receives RESULT_CANCELED on a wrong answer, and the activity still
			// finishes.
			setResult(Activity.RESULT_CANCELED);
		}
		else
		{
			setResult(Activity.RESULT_OK);
		}
		
		// Every attempt ends the activity, so a new question needs a fresh launch.
		finish();
    }
}
