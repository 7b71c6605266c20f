package com.dratetro.cps.proximity;

import com.dratetro.cps.abstracts.ProximityConstraint;

import java.util.Date;

/**
 * A time window that is open at one end or at both ends.
 */
public class TimeProximityConstraint extends ProximityConstraint {

	/********************************************************************
	 * Enums
	 *******************************************************************/
	public enum ValidType {
		/**
		 * The constraint is valid from the given date and runs forever
		 */
		FROM,

		/**
		 * The constraint is valid until the given date and not after it.
		 */
		TO;
	}

	/********************************************************************
	 * Variables
	 *******************************************************************/

	/**
	 * Date specifying the start of the timeframe
	 */
	private final Date validFrom;
	
	/**
	 * Date specifying the stop of the timeframe
	 */
	private final Date validTo;
	
	/********************************************************************
	 * Constructors + Initialisers
	 *******************************************************************/
	/**
	 * Creates a new {@link TimeProximityConstraint}.
	 * @param vParam The {@link Date} to use for this constraint.
	 * @param vType The {@link ValidType} of the Date. Can not be null.
	 */
	public TimeProximityConstraint(final Date vParam, final ValidType vType){
		// A null type is rejected here, so every instance has at least one bound set unless vParam
		// is null.
		if(vType == null)
			throw new RuntimeException("Can not be instantiated without a Type.");
		
		if(vType == ValidType.TO){
			this.validFrom = null;
			this.validTo = vParam;
		} else {
			this.validFrom = vParam;
			this.validTo = null;
		}
	}
	
	/**
	 * Either bound may be null. If both are null, hasValidData is false and isFulfilled returns
	 * false.
	 */
	public TimeProximityConstraint(final Date validFrom, final Date validTo){
		this.validFrom = validFrom;
		this.validTo = validTo;
	}
	
	@Override
	protected boolean hasValidData() {
		return this.validTo != null ||this.validFrom != null;
	}

	@Override
	protected boolean isFulfilled() {
		// Bounds are exclusive, so at exactly validFrom or validTo the constraint is not
		// fulfilled.
		if(validFrom != null && validTo == null)
			return (new Date().after(validFrom));
		else if(validFrom == null && validTo != null)
			return (new Date().before(validTo));
		else if(validFrom != null && validTo != null){
			final Date now = new Date();
			// If validFrom is later than validTo, this is never true.
			return (now.before(validTo)) && (now.after(validFrom));
		}
		return false;
	}
}
