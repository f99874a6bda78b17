/*
 * Holds 23 answers as strings: question0 through question21 plus question21b, each with one setter
 * that only assigns it. User keeps one in its settings field through setSettings. Nothing here
 * validates, trims or converts a value, and an answer never set stays null.
 */
package app.model;

import java.io.Serializable;

public class Questionnaire extends BaseModel implements Serializable {

    /**
     * Every field is public, so an answer can also be read or written directly without its setter.
     */
    public String question0;
    public String question1;
    public String question2;
    public String question3;
    public String question4;
    public String question5;
    public String question6;
    public String question7;
    public String question8;
    public String question9;
    public String question10;
    public String question11;
    public String question12;
    public String question13;
    public String question14;
    public String question15;
    public String question16;
    public String question17;
    public String question18;
    public String question19;
    public String question20;
    public String question21;
    /**
     * A separate field next to question21 rather than a replacement; each of the two is kept and
     * set on its own.
     */
    public String question21b;

    /**
     * The setters below are not in numeric order: 2 to 6, then 19, 7 to 11, 1, 21, 20, 13, 12, 14
     * to 16, 18, 17, 0 and 21b. Find them by name.
     */
    public void setQuestion2(String question2) {
        this.question2 = question2;
    }

    public void setQuestion3(String question3) {
        this.question3 = question3;
    }

    public void setQuestion4(String question4) {
        this.question4 = question4;
    }

    public void setQuestion5(String question5) {
        this.question5 = question5;
    }

    public void setQuestion6(String question6) {
        this.question6 = question6;
    }

    public void setQuestion19(String question19) {
        this.question19 = question19;
    }

    public void setQuestion7(String question7) {
        this.question7 = question7;
    }

    public void setQuestion8(String question8) {
        this.question8 = question8;
    }

    public void setQuestion9(String question9) {
        this.question9 = question9;
    }

    public void setQuestion10(String question10) {
        this.question10 = question10;
    }

    public void setQuestion11(String question11) {
        this.question11 = question11;
    }

    public void setQuestion1(String question1) {
        this.question1 = question1;
    }

    public void setQuestion21(String question21) {
        this.question21 = question21;
    }

    public void setQuestion20(String question20) {
        this.question20 = question20;
    }

    public void setQuestion13(String question13) {
        this.question13 = question13;
    }

    public void setQuestion12(String question12) {
        this.question12 = question12;
    }

    public void setQuestion14(String question14) {
        this.question14 = question14;
    }

    public void setQuestion15(String question15) {
        this.question15 = question15;
    }

    public void setQuestion16(String question16) {
        this.question16 = question16;
    }

    public void setQuestion18(String question18) {
        this.question18 = question18;
    }

    public void setQuestion17(String question17) {
        this.question17 = question17;
    }

    public void setQuestion0(String question0) {
        this.question0 = question0;
    }

    public void setQuestion21b(String question21b) {
        this.question21b = question21b;
    }
}
