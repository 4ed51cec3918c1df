// Stand-in for Firebase ML Kit's FirebaseNaturalLanguage (not served): gives the language
// identification, which hands on to com.optimaize.languagedetector.
package com.google.firebase.ml.naturallanguage;

import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification;
import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentificationOptions;

public class FirebaseNaturalLanguage {

    private static final FirebaseNaturalLanguage INSTANCE = new FirebaseNaturalLanguage();

    private FirebaseNaturalLanguage() {
    }

    public static FirebaseNaturalLanguage getInstance() {
        return INSTANCE;
    }

    public FirebaseLanguageIdentification getLanguageIdentification(FirebaseLanguageIdentificationOptions options) {
        return new FirebaseLanguageIdentification(options.getConfidenceThreshold());
    }
}
