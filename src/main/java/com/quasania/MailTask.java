package com.quasania;

/**
 * Runnable of the MailGroup schedules, created and scheduled by JobLauncher. Its behaviour
 * belongs to the Mail delivery work and is not built yet.
 */
public class MailTask implements Runnable {

	TimeScheduler scheduler;

	public MailTask(TimeScheduler scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("Mail delivery: not built yet");
	}
}
