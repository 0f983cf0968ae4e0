package com.bralara.classmessenger.io.model;

import java.io.Serializable;

/**
 * Plain Old Java Object to hold one poster, project, etc. consisting of a title, description, and document path
 */
public class poster implements Serializable {

    /**
     * All three fields start as "" rather than null, so toString and callers never see null unless
     * a field is assigned one.
     */
    public String title;            // title of poster/project

    public String description;      // description of poster/project

    /**
     * Document path of the poster/project
     */
    public String document;


    /**
     * Constructor builds poster with default values
     */
    public poster() {

        title = "";
        description = "";
        document = "";
    }

    /**
     * @see Object#toString method
     */
    @Override
    public String toString() {
        // Lists all three fields for readable logging.
        return ("{Poster: title=" + title + ", description=" + description + ", document=" + document + "}");
    }
}
