/*
 * Appends a question mark to text whose start matches a question word, so the server receives it
 * as a question. The test is a case-sensitive prefix check on the raw text: "how are you" becomes
 * "how are you?", while text starting with "How" is left unchanged.
 */
package com.garvaro.TalkingEmma;

public class TextPreprocess {
    static String Preprocess(String text) {
        if(text.startsWith("what") ||
                text.startsWith("how") ||
                text.startsWith("do") ||
                text.startsWith("does") ||
                text.startsWith("is") ||
                text.startsWith("where") ||
                text.startsWith("when") ||
                text.startsWith("did") ||
                text.startsWith("will") ||
                text.startsWith("would") ||
                text.startsWith("could") ||
                text.startsWith("can") ||
                text.startsWith("which") ){
            return text + "?";
        }
        return text;
    }
}
