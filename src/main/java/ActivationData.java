/*
 * Serializable record of one activation: its code, the day, month and year it started, and the
 * user's name, surname, phone number and email.
 */
import java.io.Serializable;

public class ActivationData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String activationCode = null;
	
	/**
	 * The date parts start at -1 and have no access modifier, so code in the same package reads
	 * them directly.
	 */
	int dayOfActivation     = -1;
	int monthOfActivation   = -1;
	int yearOfActivation    = -1;
	String name             = null;
	String surname          = null;
	String phoneNumber      = null;
	String email            = null;
	
	/**
	 * The constructor always sets this to 365, whatever arguments it is given.
	 */
	int activationDurationInDays = -1;
	String []usedCodes = null;
	
	public ActivationData(String activCode, int dayActiv, int monthActiv, int yearActiv, String nameUser, String surnameUser, String phoneNumberUser, String emailUser)
	{	
		// create the structure
		activationCode = activCode;
		dayOfActivation = dayActiv;
		monthOfActivation = monthActiv;
		yearOfActivation = yearActiv;
		// update validity
		activationDurationInDays = 365;
		// update user information
		name = nameUser;
		surname = surnameUser;
		phoneNumber = phoneNumberUser;
		email = emailUser;
	}
	
}
