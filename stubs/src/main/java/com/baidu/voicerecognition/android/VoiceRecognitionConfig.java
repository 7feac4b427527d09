// Stand-in for the Baidu speech recognition SDK (com.baidu.voicerecognition.android, a cloud speech
// service that can't be had here): VoiceRecognitionConfig, the settings of one recognition session.
// It only holds what it is given. Written for this project from its callers.
package com.baidu.voicerecognition.android;

public class VoiceRecognitionConfig {
    private String language;
    private String enableVAD;
    private int prop;

    public VoiceRecognitionConfig() {
    }

    /** Language tag of the speech, e.g. "en-GB" or "cmn-Hans-CN"; may be null. */
    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    /** Voice activity detection setting, e.g. "enable". */
    public void setEnableVAD(String enableVAD) {
        this.enableVAD = enableVAD;
    }

    public String getEnableVAD() {
        return enableVAD;
    }

    /** Recognition domain (the callers pass values such as 20000 or 10002). */
    public void setProp(int prop) {
        this.prop = prop;
    }

    public int getProp() {
        return prop;
    }

    @Override
    public String toString() {
        return "VoiceRecognitionConfig{language=" + language + ", enableVAD=" + enableVAD
                + ", prop=" + prop + "}";
    }
}
