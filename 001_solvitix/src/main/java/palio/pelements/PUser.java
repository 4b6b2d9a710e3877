package palio.pelements;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.connectors.PalioConnectable;
import palio.util.Passwords;

public class PUser
	extends Authorization
	implements Serializable, PNamedElement
{
	/** User ID.
	 */
	private Long ID;
	
	/** User name.
	 */
	private String userName;
	
	/** User expire date. Null if never.
	 */
	private java.util.Date expireDate;
	
	/** User last login date. Null if never logged in.
	 */
	private java.util.Date lastLogin;
	
	/** User last login with wrong password date. Null if never.
	 */
	private java.util.Date lastWrongLogin;
	
	/** User ciphered password.
	 */
	private byte[] password;
	
	/** User expire date ending time. -1 if never expires.
	 */
	private long expireTime;
	
	/** Number of sessions until expire. -1 if unlimited.
	 */
	private int expireSessions;
	
	/** max sessions for a user. -1 if unlimited.
	 */
	private int maxSessions;
	
	/** Session timeout.
	 */
	private Long sessionTimeout;
 
	/** Session timeout in millis, -1 if not set.
	 */
	private long _sessionTimeout;
	
	/** User status.
	 */
	private String status;
	
	/** List of open sessions.
	 */
	private LinkedList sessions = new LinkedList();
	

	
	/**
	 * Inits objects fields.
	 * @param userID			user ID
	 * @param userName			user login
	 * @param password			user (encrypted) password
	 * @param expireDate		user expiration date or null
	 * @param expireSessions	number of sessions to expiration or null
	 * @param maxSessions		maximum oopened sessions for a user, null if unlimited
	 * @param sessionTimeout	session timeout in minutes or null
	 * @param lastLogin			last user login
	 * @param lastWrongLogin	last wrong user login
	 * @param status			user status "N"ormal, "L"ocked, "D"eleted
	 */
	private void init(Long userID, String userName, byte[] password,
		java.util.Date expireDate, Long expireSessions, Long maxSessions, Long sessionTimeout,
		java.util.Date lastLogin, java.util.Date lastWrongLogin, String status)
	{
		this.ID=userID;
		this.userName=userName;
		this.password=password;
		// A null argument maps to the -1 sentinel, which means unlimited or disabled.
		this.expireSessions=(expireSessions!=null ? expireSessions.intValue() : -1);
		this.maxSessions=(maxSessions!=null ? maxSessions.intValue() : -1);
		this.sessionTimeout=sessionTimeout;
		// Minutes are converted to milliseconds, so 30 becomes 1800000. The value -1 means the
		// instance default applies. The same conversion appears in setSessionTimeout, readObject
		// and updateExternal, and all four must stay in step.
		this._sessionTimeout=(sessionTimeout==null ? -1 : sessionTimeout.longValue()*60000);
		this.expireDate=expireDate;
		// The value -1 means the date never expires. isExpired compares the time only when it is
		// greater than 0.
		this.expireTime=(expireDate!=null ? expireDate.getTime() : -1);
		this.lastLogin=lastLogin;
		this.lastWrongLogin=lastWrongLogin;
		this.status=status;
	}
	
	/**
	 * Masks password using default palio chipper.
	 * @param password	password to mask
	 * @see palio.util.Passwords#maskPassword(String, Instance)
	 */
	public final byte[] hashPassword(String password)
	{
		// instance is set by the superclass constructor, which is why super(instance) runs before
		// the first hash.
		return Passwords.maskPassword(password, instance);
	}
	
	
	/**
	 * Adds a user to the system as normal user with password
	 * that never expires, and using default (taken from instance)
	 * session timeout.
	 * @param  instance	Instance to which the user is to be added
	 * @param  userName	name of the user
	 * @param  password	password
	 * @throws PalioException if a user with such name exists or core error occurs
	 */
	public PUser(Instance instance, String userName, String password)
		throws PalioException
	{
		this(instance, userName, password, null, null, null, null, "N");
	}

	/**
	 * Adds a user to the system with the given status, password
	 * that never expires, and using default (taken from instance)
	 * session timeout.
	 * @param  instance	Instance to which the user is to be added
	 * @param  userName	name of the user
	 * @param  password	password
	 * @param  status		user status "N"ormal, "L"ocked, "D"eleted
	 * @throws PalioException if a user with such name exists or core error occurs
	 */
	public PUser(Instance instance, String userName, String password, String status)
		throws PalioException
	{
		this(instance, userName, password, null, null, null, null, status);
	}

	/**
	 * Adds a user to system with password expiring
	 * after a certain time or never, and using per-user
	 * or default (taken from instance) session timeout.
	 * @param  instance		Instance to which the user is to be added
	 * @param  userName		name of the user
	 * @param  password		password
	 * @param  expireDate	password expire (date)
	 * @param expireSessions number of sessions after which password has to be changed, or null if disabled
	 * @param maxSessions max sessions for a user, null if unlimited
	 * @param sessionTimeout session timeout (in minutes)
	 * @param  status		user status "N"ormal, "L"ocked, "D"eleted
	 * @throws PalioException if a user with such name exists or core error occurs
	 */
	public PUser(Instance instance, String userName, String password,
			java.util.Date expireDate, Long expireSessions, Long maxSessions, Long sessionTimeout,
			String status)
		throws PalioException
	{
		super(instance);
		PalioConnectable dbc = instance.getPalioConnector();
		// init must run before addUser, because addUser reads this.ID and the hashed this.password
		// that init sets.
		init(dbc.getFreeUserID(), userName, hashPassword(password),
			expireDate, expireSessions, maxSessions, sessionTimeout, null, null, status);
		dbc.addUser(this.ID, userName, this.password,
			expireDate, expireSessions, sessionTimeout);
		// addUser takes neither max sessions nor status. They are written separately, and only
		// when they differ from the defaults of null and "N".
		if (maxSessions!=null) dbc.updateUser(this.ID, "max_sessions", maxSessions);
		if (!"N".equals(status)) dbc.updateUser(this.ID, "status", status);
		// The user is cached only after the database writes succeed, so a failed insert never
		// reaches the cache.
		instance.addToCache(11, this, ID, userName);

	}

	/**
	 * Creates a user object with full parameters choice.
	 * @param  instance		Instance to which the user belongs
	 * @param  userName		name of the user
	 * @param  userID		user ID (limited availability)
	 * @param  password		password
	 * @param  expireDate	password expire (date)
	 * @param expireSessions number of sessions after which password has to be changed, or null if disabled
	 * @param maxSessions max sessions for a user, null if unlimited
	 * @param sessionTimeout session timeout (in minutes)
	 * @param  lastLogin	last login (can be null)
	 * @param lastWrongLogin date of last login with wrong password (can be null)
	 * @param  status		user status "N"ormal, "L"ocked, "D"eleted
	 * @param rolesRegionsSQL user roles to regions/instance (can be null)
	 * @throws PalioException if core error occurs
	 */
	public PUser(Instance instance,
			Long userID, String userName, byte[] password,
			java.util.Date expireDate, Long expireSessions, Long maxSessions, Long sessionTimeout,
			java.util.Date lastLogin, java.util.Date lastWrongLogin, String status,
			LinkedList rolesRegionsSQL)
		throws PalioException
	{
		// This constructor builds an object for a user that is already stored. It writes nothing
		// to the database, cache or cluster.
		super(instance, rolesRegionsSQL);
		init(userID, userName, password,
			expireDate, expireSessions, maxSessions, sessionTimeout, lastLogin, lastWrongLogin, status);
	}

	/**
	 * Attemps to log user in with a given passoword, checking password. If the password does not
	 * match, counts login as wrong, records the wrong login date and throws PalioException,
	 * else logs user in.
	 * @param  password  password to check against one establish in this user
	 * @param clientIP client ip
	 * @param headers headers map
	 * @param session existing session or null
	 * @return created session
	 * @throws PalioException BadLogin if password does not match the established one, or service
	 * error occurs (cannot save data to a database)
	 * @throws PalioException Expired if expired date (date or max logins) protection is not satisfied
	 * @throws PalioException Locked, Deleted, Status: _status_ if status is different to
	 * normal
	 * @throws PalioException MaxSessions if max sessions is reached
	 */
	public PSession login(String password, String clientIP, HashMap headers, PSession session)
		throws PalioException
	{
		
		// A wrong password is recorded in the database and the cluster before the exception is
		// thrown. Because the status checks run after this one, a locked user who gives a wrong
		// password gets BadLogin.
		if (!this.checkPassword(password) ) {
			this.setLastWrongLogin(new java.util.Date());
			throw new PalioException("BadLogin");
		}
		
		return login(clientIP, headers, session);
	}

	/**
	 * Logs user in.
	 * @param  clientIP  client ip
	 * @param headers headers map
	 * @param session existing session or null
	 * @return created session
	 * @throws PalioException Expired if expired date (date or max logins) protection is not satisfied
	 * @throws PalioException Locked, Deleted, Status: _status_ if status is different to
	 * normal
	 * @throws PalioException MaxSessions if max sessions is reached
	 */
	public PSession login(String clientIP, HashMap headers, PSession session)
			throws PalioException
	{
		// A session that is already bound to a user is returned unchanged. No protection is
		// checked and nothing is counted.
		if(session != null && session.getUserID() != null) { // user is already logged
			return session;
		}
		else {

		// check user protections
		if (this.isLocked()) throw new PalioException("Locked");
		if (this.isDeleted()) throw new PalioException("Deleted");
		// Locked and Deleted are checked first so they get their own messages. Any other status
		// that is not "N" ends up here.
		if (!this.getStatus().equals("N")) throw new PalioException("Status: "+status);

		// A limit of -1 means unlimited. With a limit of 2 and 2 open sessions, the login is
		// rejected. This check comes before isExpired so that a rejected login does not use up one
		// of the remaining expire sessions.
		if (this.maxSessions>-1 && this.maxSessions<=this.sessions.size()) throw new PalioException("MaxSessions");
		// the last check: it counts the login against the user's sessions
		if (this.isExpired()) throw new PalioException("Expired");

		// if user has passed all tests - create session
		Cluster cluster = this.instance.getCluster();
		// A new session is created and announced to the cluster as opened. An existing anonymous
		// session is instead bound to this user and announced as authorized with the user ID.
		if(session == null) {
			session = new PSession(this.instance, this, clientIP, headers);
			if (cluster!=null) cluster.sendSessionOpen(session.getID());
		} else {
			session.setUser(this);
			if (cluster!=null) cluster.sendSessionAuthorized(session.getID(), ID);
		}
		// The session is registered only after it has an ID. From then on it counts toward the
		// MaxSessions check of later logins.
		this.addSession(session.getID());
		}
		
		return session;
	}

	/**
	 * Logs user in.
	 * @param  session  client session
	 */
	public void loginExternal(PSession session) throws PalioException {
		// This path skips the status, MaxSessions and expiry checks, and sends no cluster message.
		if(session.getUserID() != null) {
			// user is already logged
			return;
		}
		session.setUser(this);
		this.addSession(session.getID());
	}
	
	protected void addDBRole(Long roleID, Long regionID)
		throws PalioException
	{
		instance.getPalioConnector().addRoleToUser(ID, roleID, regionID);
	}

	protected void removeDBRole(Long roleID, Long regionID)
		throws PalioException
	{
		instance.getPalioConnector().removeRoleFromUser(ID, roleID, regionID);
	}

	protected void addClusterRole(Cluster cluster, Long roleID, Long regionID)
		throws PalioException
	{
		// The boolean selects adding, and false in removeClusterRole selects removing. The
		// remaining arguments are passed through unchanged.
		cluster.sendAddOrRemoveRoleAuthorization(true, 11, ID, roleID, regionID);
	}
	
	protected void removeClusterRole(Cluster cluster, Long roleID, Long regionID)
		throws PalioException
	{
		cluster.sendAddOrRemoveRoleAuthorization(false, 11, ID, roleID, regionID);
	}

	/**
	 * Get user unique ID.
	 * @return user unique ID
	 */
	public final Long getID() {return ID;}

	/**
	 * Get user login.
	 * @return user login
	 */
	public final String getName() {return userName;}

	/**
	 * Get date of expiration.
	 * @return expiration date
	 */
	public final java.util.Date getExpireDate() {return expireDate;}

	/**
	 * Get number of sessions after which password should be changed.
	 * @return number of sessions to password change or null if passwords never
	 * expire on sessions basis
	 */
	public final Long getExpireSessions() {
		// The -1 sentinel is mapped back to null. A value of 0 is returned as 0, which isExpired
		// treats as expired.
		return (expireSessions<0 ? null : new Long(expireSessions));
	}

	/**
	 * Get max number of sessions opened for this user at one time.
	 * @return max number od sessions at one time or null if this number is unlimited
	 */
	public final Long getMaxSessions() {
		// The -1 sentinel is mapped back to null, meaning unlimited.
		return (this.maxSessions<0 ? null : new Long(this.maxSessions));
	}
	
	/**
	 * Get session timeout for this particular user.
	 * @return session timeout in minutes or null if it is a default instance timeout
	 */
	public Long getSessionTimeout() {return this.sessionTimeout;}
	
	/**
	 * Get session timeout for this particular user in millis.
	 * @return session timeout in millis or -1 if it is a default instance timeout
	 */
	long _getSessionTimeout() {return this._sessionTimeout;}

	/**
	 * Every setter follows the same order: the field is set, then the database, then the cluster.
	 * If the connector throws, the in-memory value stays changed and no cluster message is sent.
	 */
	void setLastLogin(java.util.Date newValue) throws PalioException {
		lastLogin = newValue;
		instance.getPalioConnector().updateUser(ID, "last_login", newValue);
		Cluster cluster = instance.getCluster();
		if (cluster!=null) cluster.sendUserParameter(ID, "last_login", newValue);
	}

	private void setLastWrongLogin(java.util.Date newValue) throws PalioException {
		lastWrongLogin = newValue;
		instance.getPalioConnector().updateUser(ID, "last_wrong_login", newValue);
		Cluster cluster = instance.getCluster();
		if (cluster!=null) cluster.sendUserParameter(ID, "last_wrong_login", newValue);
	}

	public final void setExpireDate(java.util.Date date) throws PalioException {
		expireDate = date;
		expireTime = (date!=null ? date.getTime() : -1);
		instance.getPalioConnector().updateUser(ID, "expire_date", date);
		Cluster cluster = instance.getCluster();
		if (cluster!=null) cluster.sendUserParameter(ID, "expire_date", expireDate);
	}

	public final void setExpireSessions(Long expireSessions) throws PalioException {
		this.expireSessions = (expireSessions!=null ? expireSessions.intValue() : -1);
		instance.getPalioConnector().updateUser(ID, "expire_sessions", expireSessions);
		Cluster cluster = instance.getCluster();
		if (cluster!=null) cluster.sendUserParameter(ID, "expire_sessions", expireSessions);
	}
	
	public final void setMaxSessions(Long maxSessions) throws PalioException {
		this.maxSessions = (maxSessions!=null ? maxSessions.intValue() : -1);
		instance.getPalioConnector().updateUser(ID, "max_sessions", maxSessions);
		Cluster cluster = instance.getCluster();
		if (cluster!=null) cluster.sendUserParameter(ID, "max_sessions", maxSessions);
	}
	
	public final void setSessionTimeout(Long sessionTimeout) throws PalioException {
		this.sessionTimeout = sessionTimeout;
		this._sessionTimeout = (sessionTimeout==null ? -1 : sessionTimeout.longValue()*60000);
		instance.getPalioConnector().updateUser(ID, "session_timeout", sessionTimeout);
		Cluster cluster = instance.getCluster();
		if (cluster!=null) cluster.sendUserParameter(ID, "session_timeout", this.sessionTimeout);
	}
	/**
	 * Sets a new user status.
	 * @param status user status "N"ormal, "L"ocked, "D"eleted
	 * @throws PalioException if a database error occurs
	 */
	public void setStatus(String status) throws PalioException {
		this.status=status;
		instance.getPalioConnector().updateUser(ID, "status", this.status);
		Cluster cluster = instance.getCluster();
		if (cluster!=null) cluster.sendUserParameter(ID, "status", this.status);
	}
	
	/**
	 * Returns user status "N"ormal, "L"ocked, "D"eleted
	 * @return user status
	 */
	public String getStatus() {
		return this.status;
	}
	
	/**
	 * Get date of user last login. If user hasn't logged in yet it returns null. Since last check-in
	 * is updated <b>after</b> user login is called, it can be used as a system login
	 * reference point.
	 * @return last login date or null if user hasn't logged in yet
	 */
	public final java.util.Date getLastLogin() {return this.lastLogin;}

	/**
	 * Get date of user last login with wrong password. If user hasn't logged in wrong yet it returns null.
	 * @return last wrong login date or null if user hasn't logged in wrong yet
	 */
	public final java.util.Date getLastWrongLogin() {return this.lastWrongLogin;}

	/**
	 * Returns number of open sessions for a user.
	 * @return number of open sessions
	 */
	public int getSessionsCount() {
		return this.sessions.size();
	}

	/**
	 * Adds new session to a list of session. No session limitation is checked so it should be done
	 * outside of this method (techically can make new session even if <code>maxSessions</code> is reached).
	 * @param sessionID session unique ID
	 */
	void addSession(Long sessionID) {
		synchronized(this.sessions) {
  			// The contains check keeps each ID at most once, so a session that is authorized again
  			// is not counted twice toward maxSessions.
  			if(!this.sessions.contains(sessionID)) {
  				this.sessions.add(sessionID);
  			}
  		}
	}

	/**
	 * Removes session from a list of session.
	 * @param sessionID session unique ID
	 */
	void removeSession(Long sessionID) {
		synchronized(this.sessions) {
			this.sessions.remove(sessionID);
		}
	}

	/**
	 * Kills all sessions except one given in parameter. Since this method also removes session of
	 * actual user, all session data (e.g. session context) is lost.
	 * @param sessionID session unique ID
	 * @throws PalioException on core error
	 */
	public void killOtherSessions(Long sessionID) throws PalioException {
		synchronized(this.sessions) {
			Iterator iter = this.sessions.iterator();
			Long sesID;
			while (iter.hasNext()) {
				sesID = (Long)iter.next();
				// Only the given session survives. If its ID is not in the list, every session is
				// logged out.
				if (!sesID.equals(sessionID)) {
					instance.getSession(sesID).logout(false);
					iter.remove();
				}
			}
		}
	} // killOtherSessions
	
	/**
	 * Kill the oldest session (the one that has been opened for the longest time) to make place
	 * for new one.
	 */
	public void killOldestSession() throws PalioException {
		Long sesID = null;
		synchronized(this.sessions) {
			// addSession appends to the end, so the head of the list is the earliest session
			// registered. It is removed under the lock and logged out outside it. This returns
			// null when the list is empty.
			sesID = (Long)this.sessions.pollFirst();
		}
		if (sesID!=null) {
			this.instance.getSession(sesID).logout(false);
		}
	} // killOldestSession
	
	/**
	 * Kills all sessions.
	 * @throws PalioException on core error
	 */
	public void killAllSessions() throws PalioException {
		synchronized(this.sessions) {
			Iterator iter = this.sessions.iterator();
			while (iter.hasNext()) {
				instance.getSession((Long)iter.next()).logout(false);
			}
			// The list is emptied only after every session has been asked to log out.
			this.sessions.clear();
		}
	} // killAllSessions

	/**
	 * Checks user's password against given one.
	 * @param  password  password to check against user
	 * @return true if password is valid, false otherwise
	 */
	public final boolean checkPassword(String password) {
		return Passwords.testPassword(this.password, password, instance);
	}

	/**
	 * Check user expiration.
	 * @return true if user expired, false if not
	 */
	public final boolean isExpired() throws PalioException {
		// A zero count means the user has used up every allowed session, so this returns true
		// before the date is even looked at.
		if (expireSessions == 0) return true;
		if (expireTime>0 && expireTime<System.currentTimeMillis()) return true;
		// This call has a side effect: each call that finds the user not expired uses up one
		// session from the count and stores it through setExpireSessions. For example, a count of
		// 3 becomes 2. Once the count reaches 0, the next call returns true. The -1 value for
		// unlimited is never decremented, so calling this method twice counts two logins.
		if (expireSessions>0) setExpireSessions(new Long(expireSessions-1));
		return false;
	}

	/**
	 * Check user lock.
	 * @return true if user locked, false if not
	 */
	public boolean isLocked() {return (status.equals("L"));}
	
	/**
	 * Check if user is deleted.
	 * @return true if user deleted, false if not
	 */
	public boolean isDeleted() {return (status.equals("D"));}
	
	/** Changes password for user.
	 * @param newPassword new password to set for user
	 */
	public final void changePassword(String newPassword) throws PalioException {
		byte[] newPass = hashPassword(newPassword);
		this.password=newPass;
		this.instance.getPalioConnector().updateUser(this.ID, "password", newPass);
		Cluster cluster = this.instance.getCluster();
		// At this point the password field already holds the newly hashed bytes.
		if (cluster!=null) cluster.sendUserParameter(this.ID, "password", password);
	}

	/** Changes login (username) for user.
	 * @param newLogin new login (username) to be set for user
	 */
	public final void changeLogin(String newLogin) throws PalioException {
		this.userName=newLogin;
		this.instance.getPalioConnector().updateUser(this.ID, "login", newLogin);
		Cluster cluster = this.instance.getCluster();
		if (cluster!=null) cluster.sendUserParameter(this.ID, "login", userName);
	}

	/** Returns ciphered user password.
	 * @return ciphered user password
	 */
	public final byte[] getPassword() {
		return password;
	}
	
	/** Lock user.
	 */
	public void lockUser() throws PalioException {setStatus("L");}
	/** Unlock user.
	 */
	public void unlockUser() throws PalioException {setStatus("N");}
	/** Delete user.
	 */
	public void deleteUser() throws PalioException {setStatus("D");}

	
	/**
	 * Writes serial object representation.
 	 * @param stream	output stream
 	 * @throws java.io.IOException	accessing stream problem
	 */
	private void writeObject(java.io.ObjectOutputStream stream)
		throws java.io.IOException
	{
		// The fields must be read back in exactly this order and with these types. _sessionTimeout
		// is not written; it is rebuilt from sessionTimeout on read.
		stream.writeObject(ID);
		stream.writeObject(userName);
		stream.writeObject(expireDate);
		stream.writeObject(password);
		stream.writeLong(expireTime);
		stream.writeInt(expireSessions);
		stream.writeInt(maxSessions);
		stream.writeObject(lastLogin);
		stream.writeObject(lastWrongLogin);
		stream.writeObject(status);
		stream.writeObject(sessions);
		stream.writeObject(sessionTimeout);
	} // writeObject
	

	/**
	 * Reads serial object representation.
 	 * @param stream	input stream
 	 * @throws java.io.IOException	accessing stream problem
 	 * @throws java.lang.ClassNotFoundException	some classes not found
	 */
	private void readObject(java.io.ObjectInputStream stream)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		ID=(Long)stream.readObject();
		userName=(String)stream.readObject();
		expireDate=(java.util.Date)stream.readObject();
		password=(byte[])stream.readObject();
		expireTime=stream.readLong();
		expireSessions=stream.readInt();
		maxSessions = stream.readInt();
		lastLogin=(java.util.Date)stream.readObject();
		lastWrongLogin=(java.util.Date)stream.readObject();
		status=(String)stream.readObject();
		sessions=(LinkedList)stream.readObject();
		sessionTimeout=(Long)stream.readObject();
		// The derived millisecond value is recomputed here because it is not part of the stream.
		_sessionTimeout=(sessionTimeout==null ? -1 : sessionTimeout.longValue()*60000);
	} // readObject


	/**
	 * This applies a value received from another cluster node to the local fields only. It writes
	 * nothing to the database and broadcasts nothing further. The parameter names match those sent
	 * by the setters, and unknown names are ignored. The count parameters are expected as Long or
	 * null.
	 */
	public void updateExternal (String parameter, Object value) {
		if (parameter.equals("last_wrong_login")) {
			lastWrongLogin=(java.util.Date)value;
		} else if (parameter.equals("last_login")) {
			lastLogin=(java.util.Date)value;
		} else if (parameter.equals("expire_date")) {
			expireDate=(java.util.Date)value;
			expireTime=(expireDate!=null ? expireDate.getTime() : -1);
		} else if (parameter.equals("expire_sessions")) {
			// Null maps back to -1, just as the setter does.
			expireSessions=(value!=null ? ((Long)value).intValue() : -1);
		} else if (parameter.equals("max_sessions")) {
			maxSessions=(value!=null ? ((Long)value).intValue() : -1);
		}  else if (parameter.equals("session_timeout")) {
			sessionTimeout = (Long)value;
			_sessionTimeout = (sessionTimeout==null ? -1 : sessionTimeout.longValue()*60000);
		} else if (parameter.equals("status")) {
			status=(String)value;
		} else if (parameter.equals("password")) {
			password=(byte[])value;
		} else if (parameter.equals("login")) {
			userName=(String)value;
		}
	}

}
