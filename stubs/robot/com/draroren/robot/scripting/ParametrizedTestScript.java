/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.scripting;

import com.draroren.robot.preferences.Preference;

import java.util.List;
import java.util.Map;

/**
 * A script whose parameters the command editor shows as a form.
 */
public interface ParametrizedTestScript {

    List<String> getParameters();

    List getParameterValues(String parameterName);

    void setParameters(Map<String, String> paramsAndValues);

    String getShortDescription();

    String getLongDescription();

    List<Preference> getVisualParameters();
}
