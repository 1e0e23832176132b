/*
 * Callbacks through which AssessmentDatasDialog reports a finished selection, a cancel, or an edit
 * request.
 */
package com.ralmelor.widgets;

public interface AssessmentDatasListener {

    void onReturn(String ageKey, String area, String topic);

    void onCancel();

    void doCusto(String age, int areaIndex);

}
