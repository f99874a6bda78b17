/*
 * Pairs a keyword string with its numeric id.
 */
package app.model;

import java.io.Serializable;

public class Keyword extends BaseModel implements Serializable {

    public String keyword;
    public Long keywordId;
}
