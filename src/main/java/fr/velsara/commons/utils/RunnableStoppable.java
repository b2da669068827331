package fr.velsara.commons.utils;

/**
 * Tâche qui peut être arrêtée de l'extérieur : run() lit doRun et s'arrête quand stop() l'a mis à
 * faux.
 */
public abstract class RunnableStoppable implements Runnable {

	/** Vrai tant que la tâche doit continuer ; lu par run(). */
	protected volatile boolean doRun = true;

	/** Demande l'arrêt de la tâche. */
	public void stop() {
		doRun = false;
	}
}
