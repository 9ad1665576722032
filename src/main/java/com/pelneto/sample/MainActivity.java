/*
 * Wires the screen's views to background tasks. onCreate starts two tasks whose callbacks fill the
 * update and count views. onClick starts one task per button with the trimmed field text. The four
 * lesson tasks all use showLessons as their callback, while the word button chains two tasks so
 * that the link and the word's details are written in one setText.
 */
package com.pelneto.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelneto.sample.asyntask.CheckUpdateVersionTask;
import com.pelneto.sample.asyntask.CountLessonTask;
import com.pelneto.sample.asyntask.DictionaryVocabularyTask;
import com.pelneto.sample.asyntask.EnglishLessonNewTask;
import com.pelneto.sample.asyntask.EnglishLessonSearchTask;
import com.pelneto.sample.asyntask.EnglishLessonShuffleTask;
import com.pelneto.sample.asyntask.EnglishLessonWithPageTask;
import com.pelneto.sample.asyntask.GenerateInfoVocabulary;
import com.pelneto.sample.model.Lesson;
import com.pelneto.sample.model.Vocabulary;

import java.util.ArrayList;

/**
 * The app's screen: shows on start whether a newer version is listed and how many lessons there
 * are, and runs the other tasks from its buttons with the text of its one field.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private EditText input;
    private TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        input = findViewById(R.id.input);
        result = findViewById(R.id.result);
        // The five buttons share this one listener, and onClick tells them apart by view id.
        for (int button : new int[] {R.id.new_lessons, R.id.page, R.id.shuffle, R.id.search, R.id.word})
            findViewById(button).setOnClickListener(this);
        TextView update = findViewById(R.id.update);
        new CheckUpdateVersionTask(isUpdate -> update.setText(isUpdate ? R.string.update_available : R.string.update_none)).execute();
        TextView count = findViewById(R.id.count);
        // getString puts the count into the string resource; the tests expect "Lessons: " followed
        // by the number.
        new CountLessonTask(lessons -> count.setText(getString(R.string.lesson_count, lessons))).execute();
    }

    @Override
    public void onClick(View view) {
        // Trimmed so spaces around a number or word are ignored, e.g. " 2 " parses as 2.
        String text = input.getText().toString().trim();
        int button = view.getId();
        if (button == R.id.shuffle) {
            // this::showLessons resolves to whichever overload fits each task's callback type,
            // with or without the next-page flag.
            new EnglishLessonShuffleTask(this::showLessons).execute();
        } else if (button == R.id.search) {
            new EnglishLessonSearchTask(this::showLessons).execute(text);
        } else if (button == R.id.word) {
            // GenerateInfoVocabulary is started only inside the first task's callback, and both
            // tasks get the same text, so showWord receives the link and the details together.
            new DictionaryVocabularyTask(url -> new GenerateInfoVocabulary(vocabulary -> showWord(url, vocabulary)).execute(text)).execute(text);
        } else {
            int number;
            try {
                // new_lessons and page both end up here. An empty field, a word such as "zwei" or
                // a value beyond int range throws, and the message replaces the result without any
                // task being started.
                number = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                result.setText(R.string.not_a_number);
                return;
            }
            if (button == R.id.new_lessons)
                new EnglishLessonNewTask(this::showLessons).execute(number);
            else
                new EnglishLessonWithPageTask(this::showLessons).execute(number);
        }
    }

    /** The word's link, then its translation, example and example translation, or that none was found. */
    private void showWord(String url, Vocabulary vocabulary) {
        // An empty translation is the not-found sign, so this relies on mean never being null;
        // Vocabulary's fields start as empty strings.
        result.setText(url + "\n" + (vocabulary.mean.isEmpty() ? getString(R.string.no_translation)
                : vocabulary.mean + "\n" + vocabulary.example1 + "\n" + vocabulary.mean_exmaple1));
    }

    private void showLessons(ArrayList<Lesson> lessons, boolean connectionError) {
        // Callbacks that carry no next-page flag pass false, so no mark is added.
        showLessons(lessons, connectionError, false);
    }

    /** A line per lesson with its id, name and author, after a connection error and before a next page mark. */
    private void showLessons(ArrayList<Lesson> lessons, boolean connectionError, boolean isNext) {
        StringBuilder text = new StringBuilder();
        if (connectionError)
            text.append(getString(R.string.connection_error)).append('\n');
        // A null list counts as empty, so a failed call shows the error line followed by the
        // no-lessons line.
        if (lessons == null || lessons.isEmpty())
            text.append(getString(R.string.no_lessons)).append('\n');
        else
            for (Lesson lesson : lessons)
                text.append(lesson.id).append(". ").append(lesson.name).append(" (").append(lesson.author).append(")\n");
        if (isNext)
            text.append(getString(R.string.next_page));
        // trim drops the newline left after the last lesson line, or after the error line, when no
        // mark follows.
        result.setText(text.toString().trim());
    }
}
