/*
 * Lays out the editor for one day-cycle entry's kinetic work as stacked rows, each helper adding
 * widgets through the supplied callbacks and returning the next y. Controls write straight into
 * entry.kinetics; toggle buttons act only when capture returns true and then call rebuild so the
 * form is laid out again. Valve entries get repetitions and an interval, other entries a timed or
 * continuous mode. Times are stored in ticks and edited as seconds.
 */
package net.lorvifen.npc.client;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.compat.NpcCreateKinetics;
import net.lorvifen.npc.core.NpcKineticWorkSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Editor for one kinetic work order. */
final class NpcKineticWorkForm {
		interface Field{void add(String key,int x,int y,int width,int height,String value,int max,Consumer<String> set);}
		interface Caption{void add(Component text,int x,int y,int width);}

	private final Font font;private final Consumer<Button> add;private final Field field;private final Caption caption;
	private final BooleanSupplier capture;private final Runnable rebuild;

	NpcKineticWorkForm(Font font,Consumer<Button> add,Field field,Caption caption,BooleanSupplier capture,Runnable rebuild){
		this.font=font;this.add=add;this.field=field;this.caption=caption;this.capture=capture;this.rebuild=rebuild;}

	private static Component t(String key){return NpcEditorScreen.t(key);}
	private int text(Component text,int x,int y,int width){
		caption.add(text,x,y+4,width);
		// A row is at least 20 px, or the wrapped caption height plus 10.
		return y+Math.max(20,NpcLabelUi.height(font,text,width)+10);
	}
	private int choice(String key,String value,int x,int y,int width,Runnable change){
		y=text(t(key),x,y,width);
		// Button width is the label width plus 28, at least 120 and at most width.
		add.accept(NpcControls.choice(x,y,Math.min(width,Math.max(120,font.width(t(value))+28)),t(value),b->{
			if(capture.getAsBoolean()){change.run();rebuild.run();}
		}));
		return y+30;
	}
	private int number(String key,int x,int y,int width,String value,int max,Consumer<String> setter){
		// Label width is width-90 clamped to 100..220, so width 300 gives 210; the row is at least
		// 28 px tall.
		int label=Math.max(100,Math.min(220,width-90)),h=Math.max(28,NpcLabelUi.height(font,t(key),label-6)+10);
		field.add(key,x,y,label,72,value,max,setter);return y+h;
	}

	int build(NpcEditorScreen screen,int x,int y,int width,NpcDayCycle.Entry entry,String status,Runnable pick,
			Runnable position){
		var p=entry.kinetics;boolean valve=entry.work==NpcDayCycle.Work.CREATE_VALVE;
		var points=new NpcBlockTargetForm(font,add,caption,capture,rebuild);
		y=points.build(valve?"kinetic.target.valve":"kinetic.target.crank",
				NpcBlockTargetForm.value(p.targetSet,p.dimension,p.x,p.y,p.z),x,y,width,pick,
				p.targetSet?(()->p.targetSet=false):null,valve?"kinetic.assign.valve":"kinetic.assign.crank");
		if(p.targetSet){
			var sample=NpcCreateKinetics.sample(Minecraft.getInstance().level,new BlockPos(p.x,p.y,p.z),0.0F);
			// Unavailable when the stored dimension differs from the current level, nothing is
			// sampled, or the sample's kind does not match this work type.
			if(!Minecraft.getInstance().level.dimension().identifier().toString().equals(p.dimension)||sample==null||sample.kind()!=(valve?2:1))
				y=text(t("kinetic.unavailable"),x,y,width);
			else if(valve)y=text(Component.translatable("lorvifen_npc.kinetic.block_angle",sample.configuredAngle()),x,y,width);
		}
		y=choice("kinetic.direction",p.reverse?"kinetic.direction.reverse":"kinetic.direction.normal",x,y,width,()->p.reverse=!p.reverse);
		if(valve){
			y=number("kinetic.repetitions",x,y,width,""+p.repetitions,2,v->p.repetitions=Integer.parseInt(v));
			// The interval row appears only for more than one repetition.
			if(p.repetitions>1)y=number("kinetic.interval",x,y,width,seconds(p.interval),7,v->p.interval=ticks(v));
		} else{
			y=choice("kinetic.mode",p.timed?"kinetic.mode.timed":"kinetic.mode.continuous",x,y,width,()->p.timed=!p.timed);
			if(p.timed)y=number("kinetic.duration",x,y,width,seconds(p.duration),8,v->p.duration=ticks(v));
		}
			// Switching to custom runs the position callback rather than setting the flag here.
			y=choice("kinetic.position",p.positionSet?"kinetic.position.custom":"kinetic.position.auto",x,y,width,()->{
				if(p.positionSet)p.positionSet=false;else position.run();});
			y=points.build("kinetic.position.block",p.positionSet?Component.literal(p.positionX+", "+p.positionY+", "+p.positionZ)
					:t("kinetic.position.auto"),x,y,width,()->pickPosition(screen,p),
					p.positionSet?(()->p.positionSet=false):null,"block_target.position_hint");
		if(p.positionSet){
			add.accept(NpcControls.button(x,y,Math.min(width,font.width(t("kinetic.position.here"))+24),t("kinetic.position.here"),b->{
				if(capture.getAsBoolean()){position.run();rebuild.run();}
			}));y+=30;
		}
		y=text(t(valve?"kinetic.valve.help":"kinetic.crank.help"),x,y+4,width);
		y=text(t("kinetic.work.help"),x,y,width);
		// The trailing 8 px pads below the status line; the result is the form's bottom y.
		return text(t(status),x,y,width)+8;
	}

	static boolean canPosition(NpcKineticWorkSettings p){
		var mc=Minecraft.getInstance();
		// Positioning is allowed when no target is set or the target is in the current dimension;
		// otherwise the player gets a chat message.
		if(!p.targetSet||p.dimension.equals(mc.level.dimension().identifier().toString()))return true;
		mc.player.sendSystemMessage(t("kinetic.position.dimension"));return false;
	}
	private static void pickPosition(NpcEditorScreen screen,NpcKineticWorkSettings p){
		if(!canPosition(p))return;
		NpcCookingBlockPicker.startCreateJob(screen,NpcCookingBlockPicker.Kind.POSITION,pos->{
			p.positionX=pos.getX();p.positionY=pos.getY();p.positionZ=pos.getZ();p.positionSet=true;
			// dimension is shared with the target, so picking a position also ties the target to
			// the current dimension.
			p.dimension=Minecraft.getInstance().level.dimension().identifier().toString();
		});
	}

	private static String seconds(int ticks){
		// 30 ticks gives "1.50" then "1.5"; 40 gives "2.00", then "2.", then "2".
		return String.format(Locale.ROOT,"%.2f",ticks/20.0).replaceAll("0+$","").replaceAll("\\.$","");
	}
	private static int ticks(String value){
		// Non-numeric text throws NumberFormatException here; 1.53 s becomes round(30.6)=31 ticks.
		double seconds=Double.parseDouble(value);
		if(!Double.isFinite(seconds))throw new IllegalArgumentException("duration");
		return(int)Math.round(seconds*20.0);
	}
}
