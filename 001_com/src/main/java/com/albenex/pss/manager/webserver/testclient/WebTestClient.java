/*
 * Reads option flags and one mode word from the command line, builds the matching WebTestRunner
 * and runs it as a number of simulated concurrent users. run parses the arguments, makes
 * concurrent - 1 clones plus the original runner, calls setup on every runner, then starts one
 * thread per runner and joins them all. With the loop flag each thread repeats its test with no
 * end, so run never returns. Parse and usage errors return 2, and a completed run returns 0, which
 * main passes to System.exit.
 */
package com.albenex.pss.manager.webserver.testclient;

import java.util.ArrayList;

public class WebTestClient {
	public static void main(String []args) {
		int result = run(args);
		System.exit(result);
 	}
	
	/**
	 * Returns the process exit status instead of exiting, so main decides how the process ends.
	 */
	public static int run(String args[]) {
		int pos = 0;
		String user = "recorderadmin";
		String password = "";
		String server = "localhost";
		boolean loop = false;
		int concurrent = 1;

		WebTestRunner runner = null;
		
		int argIndex = 0;
		while (argIndex < args.length) {
			// Lowercasing makes option and mode names case-insensitive, while option values are
			// read from args directly and keep their case.
			String arg = args[argIndex].toLowerCase();
			
			try {
				if (arg.startsWith("-") || arg.startsWith("/")) {
					// Strips one leading "-", "--" or "/", so "--User", "-u" and "/user" all reach
					// the same branch.
					String option = arg.replaceFirst("--?|/", "").toLowerCase();
					
					if (option.equals("u") || option.equals("user")) {
						// ++argIndex consumes the option's value; if none follows, the
						// ArrayIndexOutOfBoundsException below reports the missing argument and
						// returns 2.
						user = args[++argIndex];
					} else if (option.equals("p") || option.equals("password")) {
						password = args[++argIndex];
					} else  if (option.equals("s") || option.equals("server")) {
						server = args[++argIndex];
					} else if (option.equals("c") || option.equals("concurrent")) {
						concurrent = Integer.parseInt(args[++argIndex]);
					} else if (option.equals("l") || option.equals("loop")) {
						loop = true;
					} else if (option.equals("h") || option.equals("help")) {
						return usage();
					} else {
						System.err.println("Unknown option " + arg);
						return usage();
					}
				} else {
					// pos counts positional arguments; only the first one is a mode, and any
					// second one is rejected.
					switch (pos) {
					case 0:
						if (arg.equals("incident")) {
							runner = new IncidentRunner(server);
						} else if (arg.equals("play")) {
							// play also consumes the next argument as the video ID, as in "play
							// 42"; a non-numeric ID ends in the NumberFormatException handler.
							long videoId = Long.parseLong(args[++argIndex]);
							runner = new PlayVideoRunner(videoId, server);
						} else if (arg.equals("pollfeed")) {
							runner = new PollFeedRunner();
						} else {
							System.err.println("Unknown mode " + arg);
							return usage();
						}
						
						break;
						
					default:
						System.err.println("Unexpected argument " + arg);
						return usage();
					}
					
					pos++;
				}
			} catch (NumberFormatException e) {
				System.err.println("Invalid number for argument " + arg);
				return 2;
			} catch (ArrayIndexOutOfBoundsException e) {
				System.err.println("Missing argument for option " + arg);
				return 2;
			}
			
			argIndex++;
		}

		// When pos is non-zero a runner was always set, since case 0 either assigns one or
		// returns.
		if (pos != 0 && runner != null) {
			ArrayList<WebTestRunner> runners = new ArrayList<>();
			
			// Adds concurrent - 1 clones before the original; "-c 3" gives three runners, and a
			// value of 0 or less still gives one.
			for (int i = 1; i < concurrent; i++) {
				runners.add(runner.makeClone());
			}
			
			runners.add(runner);
			
			// Every runner gets its server and credentials before any thread starts.
			for (WebTestRunner r : runners) {
				r.setup(server, user, password);
			}
			
			ArrayList<Thread> threads = new ArrayList<>();
			for (WebTestRunner r : runners) {
				WebTestRunner current = r;
				// Copies into locals so the anonymous Runnable can capture them.
				boolean repeat = loop;
				
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs at least once; with loop set, a failed pass is retried because
						// runWithSetup never throws.
						do {
							current.runWithSetup();
						} while (repeat);
					}					
				});
				
				threads.add(t);
				t.start();
			}
			
			// Waits for every thread; an interrupt only moves on to the next join.
			for (Thread t : threads) {
				try {
					t.join();
				} catch (InterruptedException e) {
				}
			}
		} else {
			System.err.println("<mode> must be specified");
			return 2;
		}
		
		return 0;
	}

	private static int usage() {
		System.err.println("WebTestClient [<options>] <mode>");
		System.err.println("Modes:");
		System.err.println("  play <n> - play video ID <n> in real-time");
		System.err.println("Options:");
		System.err.println(" -u[ser] <username>      - PSS user name (def: recorderadmin)");
		System.err.println(" -s[erver] <server>      - Web address to connect to (can include port with : syntax)");
		System.err.println(" -p[assword] <password>  - PSS password");
		System.err.println(" -c[oncurrent] <number>  - Number of concurrent users");
		System.err.println(" -l[oop]                 - Repeat test indefinitely");
		System.err.println(" -h[elp]");
		
		return 2;
	}
}
