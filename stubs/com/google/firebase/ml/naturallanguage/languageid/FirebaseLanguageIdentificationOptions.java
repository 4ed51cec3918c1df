// Stand-in for Firebase ML Kit's FirebaseLanguageIdentificationOptions (not served).
package com.google.firebase.ml.naturallanguage.languageid;

public class FirebaseLanguageIdentificationOptions {

    private final float confidenceThreshold;

    private FirebaseLanguageIdentificationOptions(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    public float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public static class Builder {

        // Firebase's default threshold.
        private float confidenceThreshold = 0.5f;

        public Builder setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public FirebaseLanguageIdentificationOptions build() {
            return new FirebaseLanguageIdentificationOptions(confidenceThreshold);
        }
    }
}
