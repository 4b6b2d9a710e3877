package palio.connectors;

import java.util.Date;
import java.util.HashMap;

import palio.PalioException;

/**
 * Operacje na tabelach systemowych repozytorium instancji: użytkownicy
 * (P_USERS), ich role (P_USER_ROLES) i sesje (P_SESSIONS).
 */
public interface PalioConnectable {

  Long getFreeUserID()
      throws PalioException;

  Long getFreeSessionID()
      throws PalioException;

  void addUser(Long id, String login, byte[] password, Date expireDate, Long expireSessions, Long sessionTimeout)
      throws PalioException;

  /**
   * @param column kolumna P_USERS, np. status lub last_login
   */
  void updateUser(Long id, String column, Object value)
      throws PalioException;

  /**
   * @param regionID region lub null - cała instancja
   */
  void addRoleToUser(Long userID, Long roleID, Long regionID)
      throws PalioException;

  void removeRoleFromUser(Long userID, Long roleID, Long regionID)
      throws PalioException;

  /**
   * @param headers kolumny P_SESSIONS z wartościami nagłówków żądania (&lt;session&gt;&lt;header&gt;) lub null
   */
  void addSession(Long id, String key, Long userID, String clientIP, HashMap headers)
      throws PalioException;

  void updateSession(Long id, Long userID)
      throws PalioException;

  void removeSession(Long id)
      throws PalioException;
}
