/*
 * Maps rows of table Lic, each holding three required integers (admin, supervisor, user) under a
 * generated id. The findAll named query returns every row with the highest id first, so a caller
 * that reads only the first result gets the row with the greatest id.
 */
package pl.solletec.agent.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "Lic")
@NamedQueries({ @NamedQuery(name = "LicenseEntity.findAll", query = "SELECT l FROM LicenseEntity l ORDER BY l.id DESC") })
public class LicenseEntity implements Serializable {

  private static final long     serialVersionUID = -6909042371341363636L;

  @Id
  @Basic(optional = false)
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long                  id;

  // All three integer columns are non-null, so each must be set before persisting. updatable =
  // true lets later merges change them.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private Integer               admin;

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private Integer               supervisor;

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private Integer               user;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Integer getAdmin() {
    return admin;
  }

  public void setAdmin(Integer admin) {
    this.admin = admin;
  }

  public Integer getSupervisor() {
    return supervisor;
  }

  public void setSupervisor(Integer supervisor) {
    this.supervisor = supervisor;
  }

  public Integer getUser() {
    return user;
  }

  public void setUser(Integer user) {
    this.user = user;
  }

}
