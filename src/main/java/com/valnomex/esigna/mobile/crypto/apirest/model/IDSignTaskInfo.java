/*
 * Holds a subject, an optional message and a document list; the message stays null when the
 * two-argument constructor is used.
 */
package com.valnomex.esigna.mobile.crypto.apirest.model;

import java.util.List;

public class IDSignTaskInfo {

    private String subject;
    private String message;
    private List<IDDocument> documents;

    public IDSignTaskInfo(String subject, List<IDDocument> documents) {
        this.subject = subject;
        // The list is stored as passed, not copied, so later changes by the caller show through
        // getDocuments.
        this.documents = documents;
    }

    public IDSignTaskInfo(String subject, String message, List<IDDocument> documents) {
        this.subject = subject;
        this.message = message;
        this.documents = documents;
    }

    public List<IDDocument> getDocuments() {
        return documents;
    }

    public String getMessage() {
        return message;
    }

    public String getSubject() {
        return subject;
    }
}
