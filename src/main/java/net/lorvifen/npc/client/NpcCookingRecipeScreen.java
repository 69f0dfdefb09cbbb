/*
 * Lets the user browse cooking recipes and pick one, drawn as a flyout over the editor screen it
 * was opened from. Recipe rows, details and ingredient alternative pages all come from
 * NpcCookingRecipeClient, which this screen polls every tick. The left catalog is filtered by
 * search text and the pot/fire kind checkboxes, and clicking a row fills the right detail pane.
 * Both panes are rebuilt only when the string keys filterKey or detailKey change, so any code that
 * alters their inputs must clear the matching key. Layout and drawing use a 960x540-based virtual
 * space scaled by zoom, so every mouse handler divides coordinates by zoom first.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.lorvifen.npc.core.NpcCookingRecipeLayout;
import net.lorvifen.npc.core.NpcCookingRecipeView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

final class NpcCookingRecipeScreen extends Screen {
    /**
     * Prefixes every translation key with "lorvifen_npc.", so t("cancel") looks up
     * "lorvifen_npc.cancel".
     */
    private static Component t(String key,Object...args){return Component.translatable("lorvifen_npc."+key,args);}
    private final NpcEditorScreen parent;
    private final Consumer<NpcCookingRecipeView.Detail>apply;
    private String selected;
    /**
     * Enabled recipe kinds; the "all" checkbox counts as checked only while both kinds are
     * present.
     */
    private final Set<String>kinds=new HashSet<>(List.of("pot","fire"));
    private EditBox search;
    private NpcMappingList list;
    private Button commit;
    /**
     * Widgets built by refreshList and refreshDetail are tracked here so each rebuild can remove
     * the previous set from the screen first.
     */
    private final List<AbstractWidget>listWidgets=new ArrayList<>(),detailWidgets=new ArrayList<>();
    private final List<FilterLabel>filterLabels=new ArrayList<>();
    private final List<Button>filterChecks=new ArrayList<>();
    private NpcCookingRecipeLayout.Frame frame;
    /**
     * filterHeight keeps its default of 24 until buildFilters measures the checkbox rows; 24 is
     * what a single 20-pixel row yields.
     */
    private int filterHeight=24,quantityWidth,filteredCount,listGrab;
    private final List<Integer>detailRules=new ArrayList<>();
    private final List<Prose>prose=new ArrayList<>();
    private int x,y,w,h,left=320,scroll,detailScroll,detailMax,detailHeight,dragOffset;
    private boolean listDrag,detailDrag;
    /**
     * altIndex of -1 means the detail pane shows the recipe rather than an ingredient's
     * alternatives. Built cache keys always contain "|", so setting a key to "" forces the next
     * refresh to rebuild.
     */
    private int altIndex=-1,altOffset;private float zoom;private String filterKey="",detailKey="";

    NpcCookingRecipeScreen(NpcEditorScreen parent,String selected,Consumer<NpcCookingRecipeView.Detail>apply){super(t("cook.recipes"));this.parent=parent;this.selected=selected;this.apply=apply;NpcCookingRecipeClient.open(parent);}

    @Override protected void init(){
        // zoom never exceeds 1 and shrinks the UI on small windows: a 800x450 window gives min(1,
        // 0.833, 0.833) = 0.833, and the frame is centered in the 960x540 virtual area.
        zoom=Math.min(1F,Math.min(width/960F,height/540F));frame=NpcCookingRecipeLayout.centered(Math.round(width/zoom),Math.round(height/zoom));
        x=frame.x();y=frame.y();w=frame.width();h=frame.height();left=frame.catalogWidth();quantityWidth=Math.max(40,font.width(t("cook.quantity"))+10);
        // Keeps the typed query when init runs again, for example after a window resize replaces
        // every widget.
        String query=search==null?"":search.getValue();
        search=addRenderableWidget(new NpcTextField(font,frame.catalogX(),frame.searchY(),left,20,t("search")));
        search.setMaxLength(128);search.setValue(query);search.setHint(t("cook.recipe_search"));search.setResponder(v->{scroll=0;filterKey="";refreshList();});
        buildFilters();
        addRenderableWidget(NpcControls.button(frame.catalogX(),frame.footerY(),Math.max(100,font.width(t("cook.refresh"))+20),t("cook.refresh"),b->{NpcCookingRecipeClient.refresh(parent);detailKey="";filterKey="";changed();}));
        Button cancel=addRenderableWidget(NpcControls.button(x+w-96,frame.footerY(),80,t("cancel"),b->onClose()));
        commit=addRenderableWidget(NpcControls.button(x+w-190,frame.footerY(),88,t("apply"),b->{var d=NpcCookingRecipeClient.detail(parent,selected);if(d!=null&&d.error.isEmpty()){apply.accept(d);onClose();}}));
        // Clearing list and both keys makes the first refresh calls rebuild even if the inputs
        // match the previous init.
        NpcControls.rightRow(x+w-16,commit,cancel);list=null;detailKey="";filterKey="";refreshList();refreshDetail();setInitialFocus(search);
    }

    /**
     * Lays the three checkboxes out left to right and wraps to a new row when a box that is not
     * first on its row would pass the catalog's right edge. Each box is as wide as its label plus
     * 24, capped at the catalog width, and tall enough for the label's wrapped lines.
     */
    private void buildFilters(){
        filterLabels.clear();filterChecks.clear();int bx=frame.catalogX(),by=frame.filterY(),rowHeight=20;
        for(String kind:List.of("all","pot","fire")){
            Component label=t("cook.kind."+kind);int bw=Math.min(left,font.width(label)+24),labelWidth=Math.max(1,bw-24),height=Math.max(20,font.split(label,labelWidth).size()*font.lineHeight+8);if(bx>frame.catalogX()&&bx+bw>frame.catalogX()+left){bx=frame.catalogX();by+=rowHeight+4;rowHeight=20;}
            String key=kind;
            // "all" clears both kinds if both are on and otherwise turns both on; the other boxes
            // toggle their kind, adding it when remove finds nothing to remove.
            Button check=NpcControls.checkbox(bx,by,label,()->key.equals("all")?kinds.size()==2:kinds.contains(key),b->{if(key.equals("all"))if(kinds.size()==2)kinds.clear();else kinds.addAll(List.of("pot","fire"));else if(!kinds.remove(key))kinds.add(key);scroll=0;filterKey="";refreshList();});check.setWidth(bw);check.setHeight(height);filterChecks.add(addRenderableWidget(check));filterLabels.add(new FilterLabel(bx+24,by+(height-font.split(label,labelWidth).size()*font.lineHeight)/2,labelWidth,label));bx+=bw+8;rowHeight=Math.max(rowHeight,height);
        }
        // Spans every row plus 4 pixels: one row of height 20 gives 0 + 20 + 4 = 24.
        filterHeight=by-frame.filterY()+rowHeight+4;
    }

    /**
     * An id that fails to parse gives an empty stack, and the row then falls back to its raw item
     * string as label.
     */
    private ItemStack icon(NpcCookingRecipeView.Summary row){var id=Identifier.tryParse(row.item);if(id==null)return ItemStack.EMPTY;var item=BuiltInRegistries.ITEM.getValue(id);return item==null?ItemStack.EMPTY:new ItemStack(item);}
    private Component title(NpcCookingRecipeView.Summary row){var item=icon(row);return(item.isEmpty()?Component.literal(row.item):item.getHoverName()).copy().append(" × "+row.count);}

    /**
     * The key includes the row count so rows that arrive while the catalog is still loading
     * trigger a rebuild. A row matches when its kind is enabled and the query appears in its
     * title, id or item string. Sorting by label then id keeps rows with the same label in a
     * stable order.
     */
    private void refreshList(){if(search==null||frame==null)return;String q=search.getValue().trim().toLowerCase(Locale.ROOT);var all=NpcCookingRecipeClient.rows();String key=q+"|"+kinds.contains("pot")+"|"+kinds.contains("fire")+"|"+all.size();if(key.equals(filterKey)&&list!=null)return;filterKey=key;listWidgets.forEach(this::removeWidget);listWidgets.clear();var labels=new LinkedHashMap<String,Component>();var quantities=new HashMap<String,Component>();var icons=new HashMap<String,ItemStack>();for(var row:all)if(kinds.contains(row.kind)&&(q.isEmpty()||(title(row).getString()+" "+row.id+" "+row.item).toLowerCase(Locale.ROOT).contains(q))){var item=icon(row);labels.put(row.id,item.isEmpty()?Component.literal(row.item):item.getHoverName());icons.put(row.id,item);quantities.put(row.id,Component.literal("× "+row.count));}var ids=labels.keySet().stream().sorted(Comparator.comparing(id->labels.get(id).getString()+" "+id)).toList();filteredCount=ids.size();
        // Clicking the selected row again deselects it by setting selected to "". scroll is read
        // back from the new list, which is assumed to clamp it.
        list=NpcMappingList.checkedItems(font,frame.catalogX(),frame.listY(filterHeight),left,frame.bottom()-frame.listY(filterHeight),zoom,scroll,ids,labels::get,quantities::get,icons::get,quantityWidth,()->selected,id->{selected=selected.equals(id)?"":id;altIndex=-1;detailScroll=0;detailKey="";refreshDetail();},b->{listWidgets.add(b);addRenderableWidget(b);});scroll=list.scroll;}

    private int detailX(){return frame.detailX();}private int detailWidth(){return frame.detailWidth();}private int top(){return frame.detailY();}private int bottom(){return frame.bottom();}
    private int text(Component value,int at){return text(value,at,ItemStack.EMPTY);}
    private int text(Component value,int at,ItemStack item){return text(value,at,item,0);}
    /**
     * Returns the y for the next entry: height plus a 7-pixel gap, or 4 when an item icon is
     * shown, so at 0 with a 9-pixel line gives 16.
     */
    private int text(Component value,int at,ItemStack item,int inset){int height=NpcCookingItemUi.height(font,value,detailWidth()-18-inset,item);prose.add(new Prose(at,height,value,item,inset,false));return at+height+(item.isEmpty()?7:4);}
    /**
     * Adds 8 pixels above unless it is the first entry and queues a divider 4 pixels under the
     * heading: at 16 with one 9-pixel line puts the heading at 24, the rule at 37 and returns 45.
     */
    private int section(Component value,int at){if(at>0)at+=8;int height=font.split(value,detailWidth()-18).size()*font.lineHeight;prose.add(new Prose(at,height,value,ItemStack.EMPTY,0,true));detailRules.add(at+height+4);return at+height+12;}
    /**
     * Buttons are placed in screen space at the scrolled offset and hidden unless they fit fully
     * inside the pane; scrolling rebuilds the pane, so positions follow the scroll.
     */
    private void action(Component label,int at,Runnable run){int bw=Math.min(detailWidth()-20,font.width(label)+20);var b=NpcControls.button(detailX(),top()+at-detailScroll,bw,label,v->run.run());b.visible=b.getY()>=top()&&b.getY()+b.getHeight()<=bottom();detailWidgets.add(b);addRenderableWidget(b);}

    private void refreshDetail(){
        if(commit==null)return;detailWidgets.forEach(this::removeWidget);detailWidgets.clear();prose.clear();detailRules.clear();
        // Apply also needs the definition to be exactly 64 lowercase hex characters.
        int at=0;var d=NpcCookingRecipeClient.detail(parent,selected);commit.active=d!=null&&d.error.isEmpty()&&d.definition.matches("[a-f0-9]{64}");
        if(selected.isEmpty())at=text(t("cook.recipe_required"),at);
        else if(d==null)at=text(t("loading"),at);
        else if(!d.error.isEmpty())at=text(t("cook.status."+d.error),at);
        else if(altIndex>=0){
            action(t("back"),at,()->{altIndex=-1;detailScroll=0;detailKey="";refreshDetail();});at+=30;at=section(t("cook.alternatives"),at);var v=NpcCookingRecipeClient.variants();
            if(v==null)at=text(t("loading"),at);else if(!v.error.isEmpty())at=text(t("cook.status."+v.error),at);else{
                // Shows a 1-based range: offset 16 with 16 items of 40 reads 17 to 32 of 40.
                // Previous steps back 16, never below 0, and Next appears only while a non-empty
                // page leaves items unseen.
                at=text(t("cook.variant_page",v.offset+1,Math.min(v.total,v.offset+v.items.size()),v.total),at);for(var alt:v.items)at=text(NpcCookingRecipeClient.name(alt),at,NpcCookingRecipeClient.stack(alt));if(v.offset>0){int previous=Math.max(0,v.offset-16);action(t("previous"),at,()->loadVariants(altIndex,previous));at+=28;}if(v.offset+v.items.size()<v.total&&!v.items.isEmpty()){int next=v.offset+v.items.size();action(t("next"),at,()->loadVariants(altIndex,next));at+=28;}
            }
        }else{
            at=section(t("cook.result"),at);at=text(NpcCookingRecipeClient.name(d.result).copy().append(" × "+d.count),at,NpcCookingRecipeClient.stack(d.result));at=text(Component.literal(d.id),at);
            at=section(t("cook.requirements"),at);at=text(t("cook.uses_block",t("cook.kind."+d.kind)),at);at=text(t("cook.recipe_time",d.ticks),at);if(d.containers>0)at=text(t("cook.serving",NpcCookingRecipeClient.name(d.container),d.containers),at,NpcCookingRecipeClient.stack(d.container));
            // Every group after the first gets a divider 3 pixels below the current y.
            // Alternatives after the first are prefixed "/ " and inset 8 pixels. The variants
            // button uses the ingredient's own index, not the loop position.
            at=section(t("cook.ingredients"),at);for(int group=0;group<d.ingredients.size();group++){var ingredient=d.ingredients.get(group);if(group>0){detailRules.add(at+3);at+=12;}at=text(t("cook.ingredient_count",ingredient.count),at);for(int i=0;i<ingredient.examples.size();i++){var alternative=ingredient.examples.get(i);var prefix=i==0?"":"/ ";var value=Component.literal(prefix).append(NpcCookingRecipeClient.name(alternative));at=text(value,at,NpcCookingRecipeClient.stack(alternative),8);}if(ingredient.total>ingredient.examples.size()){int index=ingredient.index;action(t("cook.show_variants",ingredient.total),at,()->loadVariants(index,0));at+=28;}}
        }
        // Content 600 high in a 400-pixel pane gives detailMax 200, and an older scroll past that
        // is pulled back.
        detailHeight=at;detailMax=Math.max(0,detailHeight-(bottom()-top()));detailScroll=Math.min(detailScroll,detailMax);
    }

    /**
     * Shows the requested page at once, falling back to a loading line while variants is null;
     * tick rebuilds again when a new variants object appears.
     */
    private void loadVariants(int index,int offset){altIndex=index;altOffset=offset;detailScroll=0;NpcCookingRecipeClient.variants(parent,selected,index,offset);detailKey="";refreshDetail();}
    void changed(){filterKey="";detailKey="";refreshList();refreshDetail();}
    /**
     * The detail key uses the identity of the detail and variants objects, so the pane rebuilds
     * whenever the client replaces either object, as well as on selection or scroll changes.
     * refreshList is called every tick but returns early while its key is unchanged.
     */
    @Override public void tick(){parent.tick();NpcCookingRecipeClient.tick();refreshList();var d=NpcCookingRecipeClient.detail(parent,selected);String key=selected+"|"+System.identityHashCode(d)+"|"+System.identityHashCode(NpcCookingRecipeClient.variants())+"|"+detailScroll;if(!key.equals(detailKey)){detailKey=key;refreshDetail();}}

    /**
     * Left empty because the parent screen is drawn as the backdrop in extractRenderState.
     */
    @Override public void extractBackground(GuiGraphicsExtractor g,int mouseX,int mouseY,float partial){}
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float partial){
        // The parent gets a mouse at -1000,-1000 so none of its widgets react to hover behind the
        // flyout. Everything after this is drawn in virtual coordinates under the zoom scale, and
        // the finally block undoes the scale.
        parent.extractRenderState(g,-1000,-1000,partial);g.pose().pushMatrix();g.pose().scale(zoom,zoom);NpcFlyoutUi.begin(g,Math.round(width/zoom),Math.round(height/zoom));try{
            NpcFlyoutUi.drawPanel(g,x,y,w,h);g.centeredText(font,title,x+w/2,y+14,0xFFFFFFFF);DrmClientBridge.divide(g,x+16,y+34,w-32,false);
            DrmClientBridge.divide(g,frame.dividerX(),frame.headingY()-4,bottom()-frame.headingY()+4,true);DrmClientBridge.divide(g,x+16,y+h-44,w-32,false);
            g.text(font,t("cook.catalog"),frame.catalogX(),frame.headingY(),0xFF9DCAC3,false);Component total=t("cook.filtered_count",filteredCount);g.text(font,total,frame.catalogX()+left-font.width(total),frame.headingY(),0xFF9AAAB6,false);g.text(font,t("cook.details"),detailX(),frame.headingY(),0xFF9DCAC3,false);DrmClientBridge.divide(g,detailX(),top()-7,detailWidth()-18,false);
            int headerY=frame.listHeaderY(filterHeight);g.text(font,t("cook.food"),frame.catalogX()+52,headerY,0xFF9DCAC3,false);g.text(font,t("cook.quantity"),frame.catalogX()+left-quantityWidth+3,headerY,0xFF9DCAC3,false);DrmClientBridge.divide(g,frame.catalogX(),headerY+12,left,false);
            for(var label:filterLabels)g.textWithWordWrap(font,label.text,label.x,label.y,label.width,0xFFCFD9DF);
            super.extractRenderState(g,(int)(mx/zoom),(int)(my/zoom),partial);if(list!=null)list.renderSections(g);
            if(filteredCount==0){NpcCookingItemUi.clip(g,zoom,frame.catalogX(),frame.listY(filterHeight),frame.catalogX()+left,bottom());try{g.textWithWordWrap(font,t("cook.no_results"),frame.catalogX()+8,frame.listY(filterHeight)+10,left-16,0xFF9AAAB6);}finally{NpcCookingItemUi.unclip(g);}}
            // Only rules and lines that overlap the visible pane are drawn, and the clip trims
            // partial ones at the edges.
            NpcCookingItemUi.clip(g,zoom,detailX(),top(),detailX()+detailWidth()-14,bottom());try{for(int rule:detailRules){int ry=top()+rule-detailScroll;if(ry>=top()&&ry<bottom())DrmClientBridge.divide(g,detailX(),ry,detailWidth()-18,false);}for(var line:prose)if(top()+line.y-detailScroll+line.height>=top()&&top()+line.y-detailScroll<bottom())if(line.item.isEmpty())g.textWithWordWrap(font,line.text,detailX()+line.inset,top()+line.y-detailScroll,detailWidth()-18-line.inset,line.heading?0xFF9DCAC3:0xFFCFD9DF);else NpcCookingItemUi.draw(g,font,line.text,line.item,detailX()+line.inset,top()+line.y-detailScroll,detailWidth()-18-line.inset);}finally{NpcCookingItemUi.unclip(g);}
            // A detail line under the mouse replaces any list hover, and the last line whose band
            // contains the mouse wins; text-only lines carry an empty stack.
            var hovered=ItemStack.EMPTY;int lx=(int)(mx/zoom),ly=(int)(my/zoom);if(list!=null)hovered=list.itemAt(lx,ly);if(lx>=detailX()&&lx<detailX()+detailWidth()-18&&ly>=top()&&ly<bottom())for(var line:prose){int rowY=top()+line.y-detailScroll;if(ly>=rowY&&ly<rowY+line.height)hovered=line.item;}NpcCookingItemUi.tooltip(g,font,hovered,lx,ly);
            // Thumb length is track squared over track plus detailMax, at least 24: track 400 and
            // max 200 give 266, moved through the 134 spare pixels in proportion to detailScroll.
            if(detailMax>0){int track=bottom()-top(),thumb=Math.max(24,track*track/(track+detailMax)),ty=top()+(track-thumb)*detailScroll/detailMax;DrmClientBridge.scrollbar(g,detailX()+detailWidth()-10,top(),track,ty,thumb,detailDrag);}
            // The status text fills the gap between the refresh and apply buttons and is skipped
            // when no space is left.
            int statusX=frame.catalogX()+Math.max(100,font.width(t("cook.refresh"))+20)+10,statusW=commit.getX()-statusX-10;if(statusW>0){var status=NpcCookingRecipeClient.loading()?t("cook.catalog_loading",NpcCookingRecipeClient.rows().size(),NpcCookingRecipeClient.total()):!NpcCookingRecipeClient.error().isEmpty()?t("cook.status."+NpcCookingRecipeClient.error()):t("cook.draft_hint");g.textWithWordWrap(font,status,statusX,frame.footerY()+3,statusW,0xFF9AAAB6);}
        }finally{NpcFlyoutUi.end(g);g.pose().popMatrix();}
    }

    private void scrollDetail(int amount){detailScroll=Math.max(0,Math.min(detailMax,amount));detailKey="";refreshDetail();}
    /**
     * Maps the thumb's top edge onto the scroll range: with track 400, thumb 266 and max 200, a
     * thumb 67 pixels down gives 67 * 200 / 134 = 100.
     */
    private void dragDetail(double pointer){int track=bottom()-top(),thumb=Math.max(24,track*track/(track+detailMax));scrollDetail((int)Math.round(Math.max(0,Math.min(track-thumb,pointer-top()-dragOffset))*detailMax/Math.max(1,track-thumb)));}
    /**
     * The list scrollbar is checked first, then a 12-pixel strip on the detail pane's right edge.
     * Grabbing inside the thumb keeps the grab point, otherwise the thumb centres on the pointer.
     * The method always returns true, so clicks never fall through to the parent.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){NpcInput.doubleClick=doubleClick;double mx=event.x(),my=event.y();int button=NpcInput.legacyButton(event.button());mx/=zoom;my/=zoom;if(button==0&&list!=null&&list.scrollbar(mx,my)){listGrab=list.grabOffset(my);listDrag=true;scroll=list.dragged(my,listGrab);filterKey="";refreshList();return true;}if(button==0&&detailMax>0&&mx>=detailX()+detailWidth()-12&&mx<detailX()+detailWidth()&&my>=top()&&my<bottom()){int track=bottom()-top(),thumb=Math.max(24,track*track/(track+detailMax)),ty=top()+(track-thumb)*detailScroll/detailMax;dragOffset=my>=ty&&my<ty+thumb?(int)my-ty:thumb/2;detailDrag=true;dragDetail(my);return true;}super.mouseClicked(NpcInput.click(mx,my,button),NpcInput.doubleClick);return true;}
    @Override public boolean mouseDragged(MouseButtonEvent event,double dx,double dy){double mx=event.x(),my=event.y();int button=NpcInput.legacyButton(event.button());if(listDrag){scroll=list.dragged(my/zoom,listGrab);filterKey="";refreshList();return true;}if(detailDrag){dragDetail(my/zoom);return true;}return super.mouseDragged(NpcInput.click(mx/zoom,my/zoom,button),dx/zoom,dy/zoom);}
    /**
     * Both drags end on any release, whichever button was used.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event){double mx=event.x(),my=event.y();int button=NpcInput.legacyButton(event.button());detailDrag=false;listDrag=false;return super.mouseReleased(NpcInput.click(mx/zoom,my/zoom,button));}
    /**
     * Each wheel event moves 28 pixels whatever its magnitude, since only the sign of amount is
     * used.
     */
    @Override public boolean mouseScrolled(double mx,double my,double horizontal,double amount){mx/=zoom;my/=zoom;if(list!=null&&list.contains(mx,my)){scroll=Math.max(0,Math.min(list.maxScroll,scroll-(int)Math.signum(amount)*28));filterKey="";refreshList();}else if(mx>=detailX()&&mx<detailX()+detailWidth()&&my>=top()&&my<bottom())scrollDetail(detailScroll-(int)Math.signum(amount)*28);return true;}
    /**
     * Ends the client session before returning to the parent screen, then notifies the parent.
     */
    @Override public void onClose(){NpcCookingRecipeClient.close();minecraft.gui.setScreen(parent);parent.cookingRecipesChanged();}
    @Override public boolean isPauseScreen(){return false;}
    private record FilterLabel(int x,int y,int width,Component text){}
    /**
     * y is measured from the top of the unscrolled detail content; the scroll offset is applied
     * only when drawing and hit-testing.
     */
    private record Prose(int y,int height,Component text,ItemStack item,int inset,boolean heading){}
}
