/*
 * Validates display names and applies a batch of index-based edits to a name list. It then joins
 * the result into newline-separated text under a 1 MiB UTF-8 limit.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Deterministically applies and encodes whole-file name replacements. */
public final class NpcNamePool {
	private NpcNamePool(){}
	public static final int MAX_BYTES=1024*1024;
	public static final int MAX_NAME_LENGTH=64;
	public static final int APPEND=-1;
	public record Edit(int index,String name){}
	public static String name(String raw){
		if(raw==null)throw new IllegalArgumentException("invalid");
		var value=raw.strip();
		// Length counts UTF-16 units after stripping. codePoints pairs valid surrogates, so only
		// unpaired ones reach the surrogate range check.
		if(value.isEmpty()||value.length()>MAX_NAME_LENGTH||value.codePoints()
			.anyMatch(codePoint->Character.isISOControl(codePoint)||(codePoint>=0xd800&&codePoint<=0xdfff)))
			throw new IllegalArgumentException("invalid");
		return value;
	}
	/**
	 * Indices refer to positions in current, so removals do not shift later edits; for example,
	 * [A,B,C] with {1,null}, {0,"Z"} and {APPEND,"D"} gives [Z,C,D].
	 */
	public static List<String> apply(List<String>current,Edit[]edits){
		if(edits==null)throw new IllegalArgumentException("invalid");
		var changes=new HashMap<Integer,String>();var appended=new ArrayList<String>();
		for(var edit:edits){
			if(edit==null)throw new IllegalArgumentException("invalid");
			if(edit.index()==APPEND)appended.add(name(edit.name()));
			else if(edit.index()<0||edit.index()>=current.size()||changes.containsKey(edit.index()))
				throw new IllegalArgumentException("invalid");
			else changes.put(edit.index(),edit.name()==null?null:name(edit.name()));
		}
		var result=new ArrayList<String>(current.size());
		for(int i=0;i<current.size();i++){
			String value=changes.getOrDefault(i,current.get(i));if(value!=null)result.add(value);
		}
		result.addAll(appended);return List.copyOf(result);
	}
	public static String encode(List<String>names){
		var value=String.join("\n",names);
		// A byte order mark leading the first name is doubled, so stripping one on read leaves the
		// name's own mark intact.
		if(value.startsWith("\ufeff"))value="\ufeff"+value;
		if(value.getBytes(StandardCharsets.UTF_8).length>MAX_BYTES)throw new IllegalArgumentException("name_pool_size");
		return value;
	}
}
