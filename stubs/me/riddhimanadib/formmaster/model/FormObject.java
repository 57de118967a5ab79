/*
 * Stand-in for the FormMaster library's FormObject: one row of a form, a header or an element,
 * with a title.
 */
package me.riddhimanadib.formmaster.model;

public abstract class FormObject {
    protected String title = "";

    public String getTitle() {
        return title;
    }
}
