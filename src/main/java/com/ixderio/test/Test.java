/*
 * Command-line driver. It sets the product name, loads configuration, opens a session at the
 * location system property and creates an ITestTask from it. The first argument (a, c, d, f, l, s
 * or session) then selects one task call, with positional arguments. A missing or unknown command
 * throws an empty Exception; the catch turns it into a usage message, a stack trace and exit code
 * 1, while success exits with 0.
 */
package com.ixderio.test;

import com.ixderio.APIFactory;
import com.ixderio.APISession;
import com.ixderio.ProductInfo;
import com.ixderio.config.IConfigMgr;

public class Test {
	public static void main(String args[]) {
		try {
			// Started as the web application starts: the product name, then the configuration
			// manager loads <ConfigDir>/<product>.xml (-Dcom.ixderio.ConfigDir).
			ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
			((IConfigMgr) APIFactory.standardCreate(IConfigMgr.class)).load();

			APISession session1 = APIFactory.sessionCreate(System.getProperty("location"));

			ITestTask taskTest1 = session1.create(ITestTask.class);

			// Every argument check throws an empty Exception only to reach the usage output in the
			// catch block.
			if (args.length < 1)
				throw new Exception();

			String cmd = args[0].toLowerCase();

			if (cmd.equals("a")) { // add name categories text
				// With four args the first is a parent name; with three the name is null, e.g. "a
				// cats txt" calls addTest(null, "cats", "txt").
				if (args.length < 3)
					throw new Exception();

				// with parent name
				if (args.length == 4)
					taskTest1.addTest(args[1], args[2], args[3]);
				else
					taskTest1.addTest(null, args[1], args[2]);

			} else if (cmd.equals("c")) { // change name categories text [text2]
				// Four args pass one text and five pass both texts; any other count takes the last
				// branch, which passes null for both.
				if (args.length < 2)
					throw new Exception();

				// with 2nd text field
				if (args.length == 4)
					taskTest1.changeTest(args[1], args[2], args[3], null);
				else if (args.length == 5)
					taskTest1.changeTest(args[1], args[2], args[3], args[4]);
				else
					taskTest1.changeTest(args[1], args[2], null, null);

			} else if (cmd.equals("d")) { // delete name
				if (args.length < 2)
					throw new Exception();

				taskTest1.deleteTest(args[1]);

			} else if (cmd.equals("f")) { // find name [text1] [text2]
				if (args.length < 2)
					throw new Exception();

				// Four args give a field and a value, three give the field only, and two search by
				// name alone.
				if (args.length == 4)
					taskTest1.findTest(args[1], args[2], args[3]);
				else if (args.length == 3)
					taskTest1.findTest(args[1], args[2], null);
				else
					taskTest1.findTest(args[1], null, null);

			} else if (cmd.equals("l")) { // list [reference] name text
				// With four args the first is the reference; with three, the literal "1" is passed
				// first and the two remaining args follow it.
				if (args.length < 3)
					throw new Exception();

				// using a reference field
				if (args.length == 4) {
					taskTest1.refTest(args[1], args[2], args[3]);
				} else {
					// not using a reference field
					taskTest1.refTest("1", args[1], args[2]);
				}

			} else if (cmd.equals("s")) { // status [name]
				if (args.length < 1)
					throw new Exception();

				if (args.length == 2)
					taskTest1.statusTest(args[1]);
				else
					taskTest1.statusTest(null);

			} else if (cmd.equals("session")) { // just check session stuff
												// works as expected
				APISession session1a = session1;
				ITestTask taskTest1a = taskTest1;

				// A second session at the same location should give a different task object, while
				// repeated create calls on one session should return the same instance; the ==
				// checks below test exactly that identity.
				APISession session2 = APIFactory.sessionCreate(System.getProperty("location"));

				ITestTask taskTest2 = session2.create(ITestTask.class);
				ITestTask taskTest1b = session1.create(ITestTask.class);
				ITestTask taskTest2a = session2.create(ITestTask.class);

				if ((session1a != session2) && (taskTest1a != taskTest2) && (taskTest1a == taskTest1b) && (taskTest2 == taskTest2a)) {
					System.out.println("Sessions working correctly");
				} else {
					System.out.println("Sharing not working correctly");
					throw new Exception();
				}
			} else
				throw new Exception();

		} catch (Throwable ex) {
			System.out.println("EXCEPTION!");
			System.out.println("usage: com.ixderio.test.Test [a,c,d,f,l,s,v,session] {<name> <text1> <text2> ...}");

			ex.printStackTrace();

			System.exit(1);
		}

		System.exit(0);
	}

}
