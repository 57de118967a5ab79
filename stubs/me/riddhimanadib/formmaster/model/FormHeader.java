/*
 * Stand-in for the FormMaster library's FormHeader: a section title between form elements.
 */
package me.riddhimanadib.formmaster.model;

public class FormHeader extends FormObject {

    public FormHeader setTitle(String title) {
        this.title = title;
        return this;
    }
}
