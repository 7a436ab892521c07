# The gap in the wild's west wall (an event of the map file): back to the town.
func main
  main.toEffect(1)
  map.loadMap("/map/town/town.ini")
  temp.loadMapScript("/map/town/town.s")
  map.setPlayerTo(27, 12)
  map.linkTeamPos()
  main.toEffect(2)
  map.showMapName("小镇", 40)
  map.setMapShow()
  map.setControl(true)
