// Stand-in for Firebase ML Kit's FirebaseLanguageIdentification (not served): identifies the language
// on a background thread with com.optimaize.languagedetector's built-in profiles; answers "und" when
// the most probable language is below the confidence threshold. Listeners run on the main thread.
package com.google.firebase.ml.naturallanguage.languageid;

import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

public class FirebaseLanguageIdentification {

    private static LanguageDetector detector;

    private final float confidenceThreshold;

    public FirebaseLanguageIdentification(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    public Task<String> identifyLanguage(final String text) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<String>() {
            @Override
            public String call() throws IOException {
                List<DetectedLanguage> languages = getDetector().getProbabilities(
                        CommonTextObjectFactories.forDetectingOnLargeText().forText(text));
                if (languages.isEmpty() || languages.get(0).getProbability() < confidenceThreshold)
                    return "und";
                return languages.get(0).getLocale().getLanguage();
            }
        });
    }

    /** The detector's profiles are shared, so nothing is held per instance. */
    public void close() {
    }

    private static synchronized LanguageDetector getDetector() throws IOException {
        if (detector == null)
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
        return detector;
    }
}
