/*
 * Keeps a set of numbered permissions as a byte array and as its Base64 text, and re-encodes the
 * text after every change so toString matches the bytes. Offset n is bit n%8, counted from the
 * most significant bit, of byte n/8. Setting a bit past the end grows the array, and clearing the
 * last byte can shrink it.
 */
package com.fentaro.security.providers.util;

import java.util.Iterator;
import java.util.List;

public class Base64Permission {
 byte[] value ; 
 String base64; 
 public Base64Permission(String b64) { 
  if ( b64 == null ) {
   b64 = ""; 
  } 
  this.base64 = b64; 
  value = Base64.decodeFast(b64); 
 } 
 public Base64Permission(byte[] data) { 
  value = data; 
  base64 = Base64.encodeToString(data,false);
 } 
 public String toString() {
  return base64 ; 
 }  
 /**
  * Offsets past the stored bytes read as unset. Offset 10 tests byte 1 shifted right by 5.
  */
 public boolean hasPermission(int offset) {  
  int byte_offset = offset / 8 ; 
  int bit_offset = offset % 8 ; 
  if ( byte_offset  >= value.length ) {
   return false ; 
  } 
  if ( ((value[byte_offset] >> (8 - (bit_offset+1))) & (byte)1) != 0 ) {
   return true ; 
  }
  return false ;
 } 
 private void growValue(int new_size) {
  byte[] tmp = new byte[new_size]; 
  System.arraycopy(value,0,tmp,0,value.length); 
  for(int i=value.length; i < new_size; i++ ) {
   tmp[i] = 0; 
  } 
  value = tmp; 
 } 
 private void shrinkValue() {
  int last = value.length;
  // Trailing zero bytes are dropped, but the loop stops at index 0, so a non-empty array keeps at
  // least its first byte.
  for(int i=value.length-1; i > 0 && value[i] == 0; i-- ) {
   last --;  
  } 
  byte[] tmp = new byte[last];   
  System.arraycopy(value,0,tmp,0,tmp.length); 
  value = tmp; 
 } 
 public void addPermission(int offset) {
  int byte_offset = offset / 8;   
  if ( byte_offset >= value.length ) {
   growValue(byte_offset+1); 
  } 
  int bit_offset = offset % 8 ; 
  // Offset 10 gives bit 2 and a mask of 2^5 = 32. Bit 0 gives 128, which the cast stores as -128
  // with the same bit pattern.
  byte bit_mask = (byte) Math.pow(2,8-(bit_offset+1));
  value[byte_offset] = (byte) (value[byte_offset] | bit_mask); 
  base64 = Base64.encodeToString(value,false); 
 } 
 public void removePermission(int offset) { 
  int byte_offset = offset / 8;   
  if ( byte_offset >= value.length) {
   // permission lies beyond the stored bytes, nothing to clear
  } else { 
   int bit_offset = offset % 8 ; 
   byte bit_mask = (byte) Math.pow(2,8-(bit_offset+1));
   bit_mask = (byte) ~bit_mask; 
   value[byte_offset] = (byte) (value[byte_offset] & bit_mask);
   // Only a cleared last byte triggers trimming, so zero bytes inside the array stay.
   if ( byte_offset == value.length-1 && value[byte_offset] == 0) {
    shrinkValue();
   }
   base64 = Base64.encodeToString(value,false); 
  } 
 } 
 public void addPermissionSet(byte[] set) {
  if ( set.length > value.length ) { 
   growValue(set.length); 
  }
  // A bit of either set is kept; bytes beyond the set's length are left unchanged.
  for(int i=0; i < value.length && i < set.length; i++ ) {
   value[i] = (byte) (value[i] | set[i]) ; 
  } 
  base64 = Base64.encodeToString(value,false); 
 } 
 /**
  * Returns null for a null or empty list. Otherwise it ORs every later set into the first element
  * and returns that same object, so the first entry is changed.
  */
 public static Base64Permission mergePermissions(List permissions) {
  if ( permissions == null || permissions.size() == 0  ) { 
   return null; 
  } 
  Iterator iter = permissions.iterator(); 
  Base64Permission base = (Base64Permission) iter.next();
  while ( iter.hasNext() ) {
   Base64Permission np = (Base64Permission) iter.next(); 
   base.addPermissionSet(np.value); 
  } 
  return base;  
 } 
}
