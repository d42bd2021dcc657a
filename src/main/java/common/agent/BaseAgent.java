package common.agent;

/**
 * Common base of the event agents.
 */
public class BaseAgent {
}
