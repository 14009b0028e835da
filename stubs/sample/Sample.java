package sample;

/*
 * A stand-in for a user's jar under test, built into target/sample.jar. It splits a restaurant
 * bill: sample GUESTS TIP_PERCENT NAME TABLE, where TABLE is ROOM-NUMBER. SampleTestBounds
 * describes these arguments for the tester. No guests ends in an uncaught ArithmeticException.
 */
public class Sample {
	public static void main(String[] args) {
		int guests = Integer.parseInt(args[0]);
		double tip = Double.parseDouble(args[1]);
		String name = args[2];
		String[] table = args[3].split("-");
		int number = Integer.parseInt(table[1]);
		int bill = 20 * number;
		if (tip > 20) {
			System.out.println("A generous tip");
		}
		if (Character.isUpperCase(table[0].charAt(0))) {
			bill += 15;
			System.out.println("Table " + number + " on the " + table[0]);
		} else {
			System.out.println("Table " + number);
		}
		if (number > 15) {
			System.out.println("Near the kitchen");
		}
		if (name.length() > 6) {
			System.out.println("Welcome back, " + name);
		}
		int total = (int) Math.round(bill * (1 + tip / 100));
		System.out.println(name + " pays " + total / guests + " of " + total);
	}
}
