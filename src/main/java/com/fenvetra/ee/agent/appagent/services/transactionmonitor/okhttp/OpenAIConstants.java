package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

/**
 * Names read from the OpenAI client's objects.
 */
public class OpenAIConstants {

    /**
     * The property names of a moderation result's categories, each read through its getter.
     */
    public static final String[] MODERATION_CATEGORIES = {"hate", "hateThreatening", "selfHarm", "sexual",
            "sexualMinors", "violence", "violenceGraphic"};
}
