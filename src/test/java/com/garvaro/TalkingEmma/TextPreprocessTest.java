/*
 * Checks TextPreprocess.Preprocess: text starting with each of thirteen question words gains a
 * trailing question mark, while other text comes back unchanged.
 */
package com.garvaro.TalkingEmma;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextPreprocessTest {
    @Test
    public void questionWordsGetAQuestionMarkAndOtherTextStaysAsItIs() {
        for (String word : "what how do does is where when did will would could can which".split(" ")) {
            assertEquals(word + " it rain?", TextPreprocess.Preprocess(word + " it rain"));
        }
        assertEquals("tell me a story", TextPreprocess.Preprocess("tell me a story"));
    }
}
