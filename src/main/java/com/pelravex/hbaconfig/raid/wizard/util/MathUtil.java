package com.pelravex.hbaconfig.raid.wizard.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The MathUtil provides various utility methods for working with numbers.
 */
public class MathUtil
{
	/**
	 * Convert the specified <code>Number</code> to an equivalent
	 * <code>BigDecimal</code> value.
	 * @param value - the value to be converted.
	 * @return a {@code BigDecimal} value that is equivalent to
	 *         {@code value}.
	 */
	public static BigDecimal toBigDecimal ( Number value )
	{
		
		// Conversion goes through toString, so a Double 0.1 becomes exactly 0.1, not its binary
		// expansion.
		return value instanceof BigDecimal  ? ( BigDecimal )value : new BigDecimal( value.toString() );
	}
	
	/**
	 * Convert the specified <code>Number</code> to an equivalent
	 * <code>BigInteger</code> value.
	 * @param value - the value to be converted.
	 * @return a {@code BigInteger} value that is equivalent to
	 *         {@code value}.
	 */
	public static BigInteger toBigInteger ( Number value )
	{
		
		// The fractional part is dropped toward zero. For example, 2.9 becomes 2 and -2.9 becomes
		// -2.
		return value instanceof BigInteger  ? ( BigInteger )value : new BigDecimal( value.toString() ).toBigInteger();
	}
	
	/**
	 * Creates a {@code MathUtil} instance.
	 */
	private MathUtil()
	{
		
		// The constructor is private because the class holds only static methods.
		super();
	}
	
}
