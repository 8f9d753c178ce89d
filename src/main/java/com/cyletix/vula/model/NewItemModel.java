package com.cyletix.vula.model;

import com.cyletix.vula.app.VulaApplication;

////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Model for the create new item list item.
 */
public class NewItemModel extends BaseVulaModel {

    /******************/
    /*** ATTRIBUTES ***/
    /******************/

    // Strings loaded from resources
    private String message = null;
    private String linkText = null;
    private String emailSubject = null;
    private String emailText = null;


    /********************/
    /*** CONSTRUCTORS ***/
    /********************/

    /**
     * Constructor.
     * @param messageResourceId Resource ID for the message.
     */
    public NewItemModel(int messageResourceId, int linkTextResourceId, int emailSubjectResourceId, int emailTextResourceId)
    {
        // Get strings from resources.
        if (messageResourceId > 0) {
            // Each string is looked up only when its resource ID is positive. Passing 0 leaves
            // that field null, so every getter below may return null.
            message = VulaApplication.getContext().getResources().getString(messageResourceId);
        }

        if (linkTextResourceId > 0) {
            linkText = VulaApplication.getContext().getResources().getString(linkTextResourceId);
        }

        // The email subject and text are optional independently of the message, so callers must
        // handle either one being null.
        if (emailSubjectResourceId > 0) {
            emailSubject = VulaApplication.getContext().getResources().getString(emailSubjectResourceId);
        }

        if (emailTextResourceId > 0) {
            emailText = VulaApplication.getContext().getResources().getString(emailTextResourceId);
        }
    }


    /**
     * Get the email subject.
     * @return Email subject
     */
    public String getEmailSubject()
    {
        return emailSubject;
    }


    /**
     * Get the email text.
     * @return Email text
     */
    public String getEmailText()
    {
        return emailText;
    }


    /**
     * Get the link text.
     * @return Link text
     */
    public String getLinkText()
    {
        return linkText;
    }


    /**
     * Get the message.
     * @return Message
     */
    public String getMessage()
    {
        return message;
    }

}
