package com.fenvetra.android.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps track of the state of the user's information that explains a prior or next startup
 * of the application. The following data factors into the current state:
 * <ul> 
 *     <li><b>The username.</b> If the username is not null, it indicates that the user has
 *     logged in with a valid identity previously.</li>
 *     <li><b>The password.</b> If the username is not null, the password must also not be null 
 *     for a valid start of the application.</li>
 * </ul>
 * 
 * If {@link InstanceState} is null, then it is important to log the user out because there 
 * is either corrupt data, overwritten data by the environment, or the initial login was unsuccessful.
 * Otherwise, if the {@link InstanceState} is valid, then the user original login state can be restored
 * (via a logout or survival through an orientation change).
 */
public class InstanceState implements Serializable {
	
	/**
	 * The serial version identification number.
	 */
	private static final long serialVersionUID = -282793322914476861L;
	
	/**
	 * The username of the user used for login in particular session.
	 */
	public String username;
	
	/**
	 * The password of the user used for login in particular session.
	 */
	public String password;
	
	/**
	 * Whether or not the user was connected to the network. If false, other fields are invalid.
	 */
	public boolean isConnected;
	
	/**
	 * The default constructor for saving instance state when the 
	 * application goes through a lifecycle event.
	 * @param username the account's username
	 * @param password the account's password
	 * @param isConnected if the user was online
	 */
	public InstanceState(String username, String password, boolean isConnected) {
		this.username = username;
		this.password = password;
		this.isConnected = isConnected;
	}
	
	/**
	 * Serializes the current state of the instance state.
	 * @param instanceState an {@link InstanceState} object
	 * @param appStateFileDir the file directory that saves the current application state.
	 */
	public static void writeInstanceState(InstanceState instanceState, File appStateFileDir) {
		
		ObjectOutputStream serializer = null;
		
		// Failures are swallowed, so callers get no signal. A partly written file is later
		// reported by readInstanceState as null.
		try {
			// Opens a stream on the object file and writes the bulk data of the object
			FileOutputStream fileOutputStream = new FileOutputStream(new File(appStateFileDir, "state_wolframcloud"));
			serializer = new ObjectOutputStream(fileOutputStream);			
			serializer.writeObject(instanceState);
			serializer.close();
			
		} catch (IOException e) {
			// Some exception occurred when using the output stream, take into
			// account that after an IOException there may be corrupt data.	
		} finally {
			// Close the stream if it was in use at any time.
			if (serializer != null) {
				try {
					// This also runs when writeObject threw before the close above, so the stream
					// is released on failure too.
					serializer.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Deserializes the object's previous state from {@link File}.
	 * @param appStateFileDir the file directory that saves the current application state.
	 * @return the previous valid object instance that saves the system's class characteristics
	 * and history, or null if it did not successfully serialize.
	 */
	public static InstanceState readInstanceState(File appStateFileDir) {
		
		// The result stays null unless readObject returns and the cast succeeds.
		ObjectInputStream deserializer = null;
        InstanceState instanceState = null;
        
		try {	
			// Opens a stream on the object file and reads the bulk data of the object
			FileInputStream fileInputStream = new FileInputStream(new File(appStateFileDir, "state_wolframcloud"));
			deserializer = new ObjectInputStream(fileInputStream);			
			// Any failure is caught below and leaves the result null. This covers a missing file,
			// corrupt bytes, a serialVersionUID mismatch and a different object type. Per the
			// class comment, a null result means the user should be logged out.
			instanceState = (InstanceState)deserializer.readObject();
		
		} catch (Exception e) {
			// Some exception occurred when using the input stream; there may be corrupt data.
		} finally {
			// Close the stream if it was in use at any time.
			if (deserializer != null) {
				try {
					deserializer.close();
				} catch (IOException e) {
				}
			}
		}
		
		return instanceState;
	}
}
