/*
 * Stand-in for the FormMaster library's form listener: told of every change the user makes to an
 * element, and of taps on button elements.
 */
package me.riddhimanadib.formmaster.listener;

import me.riddhimanadib.formmaster.model.FormElement;

public interface OnFormElementListener {
    void onValueChanged(FormElement formElement);

    void onClickListener(FormElement formElement);
}
