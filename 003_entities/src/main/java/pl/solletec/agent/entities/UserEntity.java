/*
 * Persistent Users row for a web-client account: a generated id, a unique login name, the stored
 * password hash, a USERS_GROUP group, a download flag and the SubscriberEntity numbers assigned to
 * the account. Named queries list accounts by id, pick those of one group and find one by name.
 * The group is stored by ordinal, so reordering USERS_GROUP constants changes what existing rows
 * mean.
 */
package pl.solletec.agent.entities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * An account of the web client; password holds the hash from PasswordUtils.getHashCode.
 */
@Entity
@Table(name = "Users")
@NamedQueries({
    // findAll orders by the generated id; findByName returns at most one account because name is
    // unique.
    @NamedQuery(name = "UserEntity.findAll", query = "SELECT u FROM UserEntity u ORDER BY u.uid"),
    @NamedQuery(name = "UserEntity.findByType", query = "SELECT u FROM UserEntity u WHERE u.type = :type"),
    @NamedQuery(name = "UserEntity.findByName", query = "SELECT u FROM UserEntity u WHERE u.name = :name") })
public class UserEntity implements Serializable {

  private static final long     serialVersionUID = 5385826402316049873L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long                  uid;

  // Unique, so storing a second account with the same name fails at the database.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true, unique = true)
  private String                name;

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private String                password;

  // Ordinal mapping, like the other enums.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Enumerated(EnumType.ORDINAL)
  private USERS_GROUP           type;

  // A non-null Boolean, so it must be set before a new account is persisted.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private Boolean               download;

  // Loaded together with the account, so the set can still be read after its EntityManager is
  // closed; it starts as an empty set.
  @ManyToMany(fetch = FetchType.EAGER)
  private Set<SubscriberEntity> subscribers      = new HashSet<SubscriberEntity>();

  public Long getUid() {
    return uid;
  }

  public void setUid(Long uid) {
    this.uid = uid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public USERS_GROUP getType() {
    return type;
  }

  public void setType(USERS_GROUP type) {
    this.type = type;
  }

  public Boolean getDownload() {
    return download;
  }

  public void setDownload(Boolean download) {
    this.download = download;
  }

  // Returns the set held by the entity, so adding to it changes the account's assignments once the
  // account is merged.
  public Set<SubscriberEntity> getSubscribers() {
    return subscribers;
  }

  public void setSubscribers(Set<SubscriberEntity> subscribers) {
    this.subscribers = subscribers;
  }

}
