/*
 * Wraps the JaCoCo runtime agent through reflection, so no JaCoCo classes are needed at compile
 * time. Every failure is swallowed. If the agent cannot be found, agent stays null, reset does
 * nothing and collect returns null.
 */
package com.volcengine.android.smarteye.repo;

public class JacocoCollector {


    /**
     * This stays null when the lookup in the constructor fails.
     */
    private Object agent;

    public JacocoCollector() {
        try {
            agent = Class.forName("org.jacoco.agent.rt.RT")
                    .getMethod("getAgent")
                    .invoke(null);
        } catch (Exception e) {

        }
    }


    public void reset() {
        try {
            Class.forName("org.jacoco.agent.rt.IAgent")
                    .getMethod("reset")
                    .invoke(agent);
        } catch (Exception e) {

        }
    }

    /**
     * With reset true, the agent clears its counters after producing the dump. Any reflective
     * failure, including a null agent, returns null.
     */
    public byte[] collect(boolean reset) {
        try {
            return (byte[]) Class.forName("org.jacoco.agent.rt.IAgent")
                    .getMethod("getExecutionData", boolean.class)
                    .invoke(agent, reset);
        } catch (Exception e) {
            return null;
        }
    }


}
