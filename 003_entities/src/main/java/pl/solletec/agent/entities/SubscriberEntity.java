/*
 * Persistent Subscribers row holding a generated id, a PBX number and its description. It has
 * named queries for listing rows ordered by number and for looking one up by number, and
 * getNumdesc joins the two fields for display.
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

import org.apache.openjpa.persistence.jdbc.Index;

/**
 * A PBX number (subscriber, audio input or virtual number) with its description, synchronised from
 * the PBX and assigned to users.
 */
@Entity
@Table(name = "Subscribers")
@NamedQueries({
    // The sort is on the number string, so "7781101" comes before "7781201" and a shorter prefix
    // sorts first.
    @NamedQuery(name = "SubscriberEntity.findAll", query = "SELECT s FROM SubscriberEntity s ORDER BY s.number"),
    @NamedQuery(name = "SubscriberEntity.findByNumber", query = "SELECT s FROM SubscriberEntity s WHERE s.number = :number") })
public class SubscriberEntity implements Serializable {

  private static final long serialVersionUID = 2405335476011916727L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Long              sid;

  // Indexed for findByNumber but not unique, so keeping one row per number is left to the code
  // that stores subscribers.
  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  @Index
  private String            number;

  @Basic(optional = false)
  @Column(nullable = false, updatable = true)
  private String            description;

  public Long getSid() {
    return sid;
  }

  public void setSid(Long sid) {
    this.sid = sid;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  // Caption and sort key in the subscriber lists.
  public String getNumdesc() {
    // Gives "7781101 - Jan Kowalski", or just "7781101" when the description is null or empty.
    return (description == null || description.length() == 0) ? number : number + " - " + description;
  }

}
